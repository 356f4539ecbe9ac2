/*
 * Creates a PropertyWriterVisitor for a given root element, reusing the same properties writer and
 * the same optional custom data writer each time, so every visitor it makes writes values and
 * resources the same way.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyWriterVisitorFactory {
    @NotNull
    private final ControlPropertiesWriter controlPropertiesWriter;
    /**
     * May be null; each visitor built from it then throws on the first resource it visits.
     */
    @Nullable
    private final CustomDataWriter customDataWriter;
    @NotNull
    private final XmlUtility xmlUtility;

    public PropertyWriterVisitorFactory(@NotNull ControlPropertiesWriter controlPropertiesWriter,
                                        @Nullable CustomDataWriter customDataWriter,
                                        @NotNull XmlUtility xmlUtility) {
        this.controlPropertiesWriter = controlPropertiesWriter;
        this.customDataWriter = customDataWriter;
        this.xmlUtility = xmlUtility;
    }

    public PropertyWriterVisitor create(@NotNull Element propertyRootElement) {
        return new PropertyWriterVisitor(propertyRootElement, controlPropertiesWriter, customDataWriter);
    }
}
