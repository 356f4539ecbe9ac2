/*
 * Bundles a control definition with the provider and extension that supplied it into a record that
 * never changes after construction. toString returns the definition's ID, so a default Swing list
 * or combo box holding these shows each entry by that ID.
 */
package com.callazo.viewbuilder.extension;

import com.callazo.green.addonsupport.viewbuilder.control.ControlProvider;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.extensionsupport.Extension;

import org.jetbrains.annotations.NotNull;

/**
 * One control an extension provides: its definition, the provider that supplied it and the
 * extension the provider came from.
 */
public class ExtensionControlInfo
{
    /**
     * All three fields are required and final, set once by the constructor and only read
     * afterwards.
     */
    @NotNull private final ControlDefinition controlDefinition;
    @NotNull private final ControlProvider controlProvider;
    @NotNull private final Extension extension;

    public ExtensionControlInfo(@NotNull ControlDefinition controlDefinition,
                                @NotNull ControlProvider controlProvider,
                                @NotNull Extension extension)
    {
        this.controlDefinition = controlDefinition;
        this.controlProvider = controlProvider;
        this.extension = extension;
    }

    @NotNull
    public ControlDefinition getControlDefinition()
    {
        return controlDefinition;
    }

    @NotNull
    public ControlProvider getControlProvider()
    {
        return controlProvider;
    }

    @NotNull
    public Extension getExtension()
    {
        return extension;
    }

    @Override
    public String toString()
    {
        return controlDefinition.getDefinitionID();
    }
}
