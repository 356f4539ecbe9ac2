package com.callazo.green.addonsupport.access.value;

/**
 * A value of a location.
 */
public interface Value {
    /**
     * Every value kind shares this accessor; subtypes add typed getters and setters.
     */
    String getValueAsString() throws InvalidValueException;
}
