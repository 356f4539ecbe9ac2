/*
 * Assembles an undo-aware DelegatingControl around an extension-provided control in a fixed order.
 * The wrapper is created first, because the per-control UndoRedoStorageFactory is built from it
 * together with the property assistant. Next an ExtensionUndoRedo is made from the actuator, the
 * raw control and the view. The storage factory then wraps the raw control's storage with that
 * undo object. Finally, initialize hands the storage and the undo object to the wrapper, which
 * comes back ready for use.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedoFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorage;
import com.callazo.green.builder.foundation.view.View;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class DelegatingControlFactory
{
    @NotNull private UndoRedoStorageFactoryFactory undoRedoStorageFactoryFactory;

    @NotNull private ExtensionUndoRedoFactory extensionUndoRedoFactory;

    public DelegatingControlFactory(@NotNull UndoRedoStorageFactoryFactory undoRedoStorageFactoryFactory,
                                    @NotNull ExtensionUndoRedoFactory extensionUndoRedoFactory)
    {
        this.undoRedoStorageFactoryFactory = undoRedoStorageFactoryFactory;
        this.extensionUndoRedoFactory = extensionUndoRedoFactory;
    }

    public DelegatingControl create(ExtensionProvidedControlAdapter<ControlDefinition, SearchableControlStorage> control, View view,
                                    ExtensionProvidedControlActuator extensionProvidedControlActuator,
                                    StandardPropertyAssistant propertyAssistant)
    {
        // The wrapper must exist before the storage factory is created, because the factory
        // receives it. It stays uninitialized until the last step.
        final DelegatingControl delegatingControl = instantiateDelegateControl(control);

        final UndoRedoStorageFactory undoRedoStorageFactory = undoRedoStorageFactoryFactory.create(delegatingControl, propertyAssistant);
        // This object is built from the raw control, not from the wrapper. The same instance is
        // later passed to the storage and to the wrapper, so both share a single undo token.
        ExtensionUndoRedo extensionUndoRedo = extensionUndoRedoFactory.create(extensionProvidedControlActuator, control, view);
        // The storage wraps the raw control's own storage. As a result, writes made through the
        // wrapper reach the original control's data while passing through the undo logic.
        final UndoRedoStorage storage = undoRedoStorageFactory.createStorage(control.getControlStorage(), extensionUndoRedo);

        // Without this call, the returned wrapper would report a null storage and could not record
        // size changes.
        delegatingControl.initialize(storage, extensionUndoRedo);
        return delegatingControl;
    }

    private DelegatingControl instantiateDelegateControl(ExtensionProvidedControlAdapter<ControlDefinition, SearchableControlStorage> control)
    {
        // Creation is kept in a separate method, so the only place that builds the raw-typed
        // wrapper is here.
        return new DelegatingControl(control);
    }

    @Override
    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
