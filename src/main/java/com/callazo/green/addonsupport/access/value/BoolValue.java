/*
 * Boolean value of a location that can be read, written and shown as text, where reads and writes
 * can throw InvalidValueException.
 */
package com.callazo.green.addonsupport.access.value;

/**
 * A boolean value.
 */
public interface BoolValue extends Value {
    boolean getValue() throws InvalidValueException;

    void set(boolean newValue) throws InvalidValueException;

    String getValueAsString() throws InvalidValueException;

    Validator getValidator();

    boolean isWritable();
}
