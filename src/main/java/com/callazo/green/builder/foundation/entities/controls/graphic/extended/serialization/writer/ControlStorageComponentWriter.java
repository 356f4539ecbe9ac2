/*
 * Adds a properties child to the given parent element in the serializer's namespace, then has the
 * control storage walk its properties with a writer visitor bound to that child. The XML utility
 * and the visitor factory are both passed in, so one writer serves any number of storages and
 * returns each new element to its caller.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.addonsupport.view.control.properties.ImmutableControlStorage;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_LIST_ROOT_ELEMENT_NAME;

/**
 * Writes a control storage as a "properties" element: plain properties and resources, each through
 * a visitor made for that element.
 */
public class ControlStorageComponentWriter {
    @NotNull
    private final XmlUtility xmlUtility;
    @NotNull
    private final PropertyWriterVisitorFactory propertyWriterVisitorFactory;

    public ControlStorageComponentWriter(@NotNull XmlUtility xmlUtility,
                                         @NotNull PropertyWriterVisitorFactory propertyWriterVisitorFactory) {
        this.xmlUtility = xmlUtility;
        this.propertyWriterVisitorFactory = propertyWriterVisitorFactory;
    }

    /**
     * Adds the "properties" element to the parent and returns it.
     */
    public Element writeOut(@NotNull Element parentElement, @NotNull ImmutableControlStorage controlStorage) {
        Element propertiesRootElement = xmlUtility.addChild(parentElement, PROPERTY_LIST_ROOT_ELEMENT_NAME, CJVSerializer.XMLNS);
        // The visitor is made for the element just added, so the order matters: the child must
        // exist before the storage is visited, or the entries would have nowhere to go.
        controlStorage.visitProperties(propertyWriterVisitorFactory.create(propertiesRootElement));
        return propertiesRootElement;
    }
}
