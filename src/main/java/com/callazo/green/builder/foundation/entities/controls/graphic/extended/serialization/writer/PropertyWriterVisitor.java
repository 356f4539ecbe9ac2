/*
 * Turns each visited control property into XML under one root element. Plain values go to the
 * ControlPropertiesWriter and resource values go to the CustomDataWriter, and both write into the
 * same propertyRootElement.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyVisitorAdapter;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyWriterVisitor extends PropertyVisitorAdapter {
    @NotNull
    private Element propertyRootElement;
    @NotNull
    private ControlPropertiesWriter controlPropertiesWriter;
    /**
     * Null when no resource directory is present; plain properties still write, but any resource
     * visit fails.
     */
    @Nullable
    private CustomDataWriter customDataWriter;
    @Nullable
    private Element tableElement;

    public PropertyWriterVisitor(@NotNull Element propertyRootElement,
                                 @NotNull ControlPropertiesWriter controlPropertiesWriter,
                                 @Nullable CustomDataWriter customDataWriter) {
        this.propertyRootElement = propertyRootElement;
        this.controlPropertiesWriter = controlPropertiesWriter;
        this.customDataWriter = customDataWriter;
    }

    @Override
    public void visitProperty(String propertyID, String value) {
        controlPropertiesWriter.writeOut(propertyRootElement, propertyID, value);
    }

    @Override
    public void visitResource(String propertyID, String dataName, byte[] data) {
        // Throwing here means resource data is never quietly skipped when there is no writer to
        // store it.
        if (customDataWriter == null) {
            throw new RuntimeException("Resources being written out when no resource directory is present. ");
        }
        customDataWriter.writeOut(propertyRootElement, propertyID, dataName, data);
    }
}
