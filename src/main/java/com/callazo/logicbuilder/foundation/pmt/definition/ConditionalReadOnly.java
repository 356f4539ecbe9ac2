package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A read-only setting that depends on the microblock: each condition names a property path and a
 * value, and the mapped property is read-only when all (AND) or any (OR) of the conditions hold.
 * A condition holds when the microblock's value at its path equals the condition's value.
 */
public class ConditionalReadOnly implements ReadOnly {

    /**
     * How the conditions are combined; the value is the text used in definition files.
     */
    public enum Type {
        AND("and"),
        OR("or");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * @return the type with the given text (case-insensitive); AND when the text is null or
         *         unknown
         */
        public static Type getValue(String value) {
            for (Type type : values()) {
                // Matches either the file text ("and") or the constant name ("AND"), ignoring
                // case. Null matches neither, so it falls through to AND.
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value))
                    return type;
            }
            return AND;
        }
    }

    /**
     * One condition: the property at the path must have the value.
     */
    public static class Property {
        private Path path;
        private String value;

        public Property(Path path, String value) {
            this.path = path;
            this.value = value;
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Property))
                return false;
            Property other = (Property) o;
            return java.util.Objects.equals(path, other.path) && java.util.Objects.equals(value, other.value);
        }

        public int hashCode() {
            return java.util.Objects.hash(path, value);
        }
    }

    private List<Property> properties;
    private Type type;

    public ConditionalReadOnly(List<Property> properties, Type type) {
        // A given list is kept as is, not copied, so addProperty and removeProperty change the
        // caller's list. Null starts an empty one.
        this.properties = properties == null ? new ArrayList<Property>() : properties;
        this.type = type == null ? Type.AND : type;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        // Unlike the constructor, this copies, so later changes to the passed list do not reach
        // this object.
        this.properties = new ArrayList<Property>(properties);
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public void removeProperty(Property property) {
        properties.remove(property);
    }

    public Type getType() {
        return type;
    }

    public String getTypeValue() {
        return type.getValue();
    }

    /**
     * With no conditions the property is not read-only.
     */
    @Override
    public boolean isReadOnly(Microblock microBlock, ValueSetIdentifier valueSetIdentifier) {
        if (properties.isEmpty())
            return false;
        for (Property property : properties) {
            String actual = microBlock.getPropertyValue(property.getPath(), valueSetIdentifier);
            // A condition with a null value holds only when the property has no value.
            boolean holds = property.getValue() == null ? actual == null : property.getValue().equals(actual);
            // Stops at the first condition that decides the result: OR at the first that holds,
            // AND at the first that fails.
            if (type == Type.OR && holds)
                return true;
            if (type == Type.AND && !holds)
                return false;
        }
        // Reached only when no condition decided. For AND every condition held, giving true; for
        // OR none held, giving false.
        return type == Type.AND;
    }

    @Override
    public ReadOnly copy() {
        List<Property> copies = new ArrayList<Property>();
        // New Property objects, so setters on the copy leave this one alone. The Path objects are
        // shared.
        for (Property property : properties)
            copies.add(new Property(property.getPath(), property.getValue()));
        return new ConditionalReadOnly(copies, type);
    }

    @Override
    public String toString() {
        return "conditional";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConditionalReadOnly))
            return false;
        ConditionalReadOnly other = (ConditionalReadOnly) o;
        // The order of the conditions counts: the same conditions in another order are not equal.
        return type == other.type && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + properties.hashCode();
    }
}
