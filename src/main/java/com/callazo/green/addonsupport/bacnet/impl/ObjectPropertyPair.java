package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Map key for one property of one object, used for the values and results of multiple-property
 * reads and writes. Two pairs are equal when both the object identifiers and the property
 * definitions (identifier, type, index and priority) are equal.
 */
public final class ObjectPropertyPair {
    @NotNull
    private final BACnetObjectIdentifier object;
    @NotNull
    private final PropertyDefinition<?> property;

    public ObjectPropertyPair(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<?> property) {
        this.object = object;
        this.property = property;
    }

    @NotNull
    public BACnetObjectIdentifier getObject() {
        return object;
    }

    @NotNull
    public PropertyDefinition<?> getProperty() {
        return property;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectPropertyPair that = (ObjectPropertyPair) o;
        // Equality is delegated to BACnetObjectIdentifier and PropertyDefinition, so a map keyed
        // by pairs depends on their equals.
        return object.equals(that.object) && property.equals(that.property);
    }

    @Override
    public int hashCode() {
        // This matches equals: 31 times the object hash plus the property hash.
        return 31 * object.hashCode() + property.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectPropertyPair{" +
                "object=" + object +
                ", property=" + property +
                '}';
    }
}
