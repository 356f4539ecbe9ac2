package com.callazo.salamander.renderer.spec.odt.property;

/**
 * Represents a map of boolean properties that can be used to dynamically set a boolean values to any object.
 *
 */
public interface BooleanPropertyMap {

    /**
     * Gets the value for the named boolean property.
     *
     * @param propertyName the property name
     * @return the property value
     */
    boolean getValue(String propertyName);

}
