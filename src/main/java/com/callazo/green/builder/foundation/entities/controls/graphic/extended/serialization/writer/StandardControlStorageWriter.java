package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Writes the storage of a control whose definition is known, so its values are written property
 * by property.
 */
public class StandardControlStorageWriter implements ControlStorageWriter {
    /**
     * Required; every write of this class goes through it.
     */
    @NotNull
    private final ControlStorageComponentWriter controlStorageComponentWriter;

    public StandardControlStorageWriter(@NotNull ControlStorageComponentWriter controlStorageComponentWriter) {
        this.controlStorageComponentWriter = controlStorageComponentWriter;
    }

    @Override
    public void writeOut(ExtensionProvidedControlAdapter controlInstance, Element rootElement) {
        // Only the control's storage is passed on; what ends up under the root element is up to
        // the component writer.
        controlStorageComponentWriter.writeOut(rootElement, controlInstance.getControlStorage());
    }
}
