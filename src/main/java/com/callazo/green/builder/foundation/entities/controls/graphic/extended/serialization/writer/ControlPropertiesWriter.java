/*
 * Writes each non-null property value as a new "property" child of the given root, in the
 * serializer's namespace. The child carries the property id, the value and the regular type
 * marker. Each call adds its own element and checks for no existing one, so callers must write a
 * given id only once per root.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_ELEMENT_NAME;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_NAME_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_TYPE_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_VALUE_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.REGULAR_TYPE;

/**
 * Writes one plain property as a "property" element of type "regular", the form
 * ControlPropertiesReader reads back.
 */
public class ControlPropertiesWriter {
    @NotNull
    private final XmlUtility xmlUtility;

    public ControlPropertiesWriter(@NotNull XmlUtility xmlUtility) {
        this.xmlUtility = xmlUtility;
    }

    /**
     * A null value writes nothing, so it reads back as the property's default.
     */
    public void writeOut(@NotNull Element propertyRootElement, @NotNull String propertyID, String value) {
        // Only null is skipped: an empty string is still written and so does not fall back to the
        // default.
        if (value == null) {
            return;
        }
        // addChild creates the element in CJVSerializer.XMLNS under the root; calling again with
        // the same id gives a second element, not a replacement.
        Element propertyElement = xmlUtility.addChild(propertyRootElement, PROPERTY_ELEMENT_NAME, CJVSerializer.XMLNS);
        // For writeOut(root, "color", "red") the element gets the name attribute "color", the
        // value attribute "red" and the type attribute REGULAR_TYPE.
        propertyElement.setAttribute(PROPERTY_NAME_ATTRIBUTE, propertyID);
        propertyElement.setAttribute(PROPERTY_VALUE_ATTRIBUTE, value);
        propertyElement.setAttribute(PROPERTY_TYPE_ATTRIBUTE, REGULAR_TYPE);
    }
}
