/*
 * Lists the kinds of control property values, each paired with the Java class that holds its
 * value.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

public enum PropertyType {
    Boolean(Boolean.class),
    Integer(Integer.class),
    Float(Float.class),
    String(String.class),
    /**
     * Resource shares String.class with String, so getType cannot tell them apart; compare the
     * constants instead.
     */
    Resource(String.class),
    Other(Object.class);

    private Class type;

    PropertyType(Class type) {
        this.type = type;
    }

    public Class getType() {
        return type;
    }
}
