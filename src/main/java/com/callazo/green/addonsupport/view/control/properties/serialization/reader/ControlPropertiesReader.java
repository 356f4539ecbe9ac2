/*
 * Copies each property element whose type attribute is the regular type into a StorageBuilder as a
 * name, type and value triple. Resource and table elements are left to other readers working on
 * the same root element.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.StorageBuilder;

import org.jdom.Element;

import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_NAME_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_TYPE_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_VALUE_ATTRIBUTE;

public class ControlPropertiesReader {

    /**
     * Matches only type="regular", so an element with no type attribute is never read here.
     */
    private PropertyElementFinder propertyElementFinder = new PropertyElementFinder(PropertyElementFinder.PropertyType.RegularProperty);

    public void readIn(Element propertiesRootElement, StorageBuilder serializedInStorageBuilder) {
        for (Element element : propertyElementFinder.findPropertyElementsByType(propertiesRootElement)) {
            readSingleProperty(element, serializedInStorageBuilder);
        }
    }

    private void readSingleProperty(Element propertyElement, StorageBuilder serializedInStorageBuilder) {
        // Any missing attribute comes back as null and is passed to addProperty unchanged.
        String value = propertyElement.getAttributeValue(PROPERTY_VALUE_ATTRIBUTE);
        String propertyName = propertyElement.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
        String type = propertyElement.getAttributeValue(PROPERTY_TYPE_ATTRIBUTE);

        // The type passed here is always "regular", since the finder filtered on it.
        serializedInStorageBuilder.addProperty(propertyName, type, value);
    }
}
