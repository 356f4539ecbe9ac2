/*
 * Integer value of a location with a minimum and a maximum, where reading can fail.
 */
package com.callazo.green.addonsupport.access.value;

/**
 * An integer value.
 */
public interface IntValue extends Value {
    int getMinimum();

    int getMaximum();

    int getValue() throws InvalidValueException;
}
