/*
 * Float value of a location with a minimum and a maximum, where reading or writing can throw
 * InvalidValueException.
 */
package com.callazo.green.addonsupport.access.value;

/**
 * A float value.
 */
public interface FloatValue extends Value {
    float getMinimum();

    float getMaximum();

    float getValue() throws InvalidValueException;

    void set(float newValue) throws InvalidValueException;

    String getValueAsString() throws InvalidValueException;

    boolean isWritable();
}
