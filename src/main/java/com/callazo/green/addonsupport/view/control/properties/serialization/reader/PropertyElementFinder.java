/*
 * Selects the direct property children of a properties element whose type attribute matches one
 * PropertyType, keeping document order. A finder is fixed to one type at construction, so readers
 * holding differently typed finders split the same children between them without overlap.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.CJV_NAMESPACE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_ELEMENT_NAME;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_TYPE_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.REGULAR_TYPE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.RESOURCE_TYPE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.TABLE_TYPE;

public class PropertyElementFinder {

    private PropertyType propertyType;

    public PropertyElementFinder(PropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public List<Element> findPropertyElementsByType(Element propertiesRootElement) {
        List<Element> results = new ArrayList<Element>();
        // Only direct children named property in the CJV namespace are considered. Nested elements
        // and elements in other namespaces never match, and an empty list is returned when nothing
        // matches.
        List<Element> children = propertiesRootElement.getChildren(PROPERTY_ELEMENT_NAME, CJV_NAMESPACE);
        for (Element childElement : children) {
            if (isSoughtPropertyElement(childElement)) {
                results.add(childElement);
            }
        }
        return results;
    }

    private boolean isSoughtPropertyElement(Element element) {
        // A missing type attribute yields null, which no PropertyType accepts, so untyped elements
        // are never returned.
        String type = element.getAttributeValue(PROPERTY_TYPE_ATTRIBUTE);
        return propertyType.isMatchingType(type);
    }

    /**
     * Each constant compares the type attribute to its own constant string with an exact,
     * case-sensitive equals, for example type="Resource" matches none of the three, while
     * type="resource" matches only Resource.
     */
    public enum PropertyType {
        RegularProperty {
            @Override
            boolean isMatchingType(String type) {
                return REGULAR_TYPE.equals(type);
            }
        },
        Resource {
            @Override
            boolean isMatchingType(String type) {
                return RESOURCE_TYPE.equals(type);
            }
        },
        Table {
            @Override
            boolean isMatchingType(String type) {
                return TABLE_TYPE.equals(type);
            }
        };

        abstract boolean isMatchingType(String type);
    }

}
