package com.callazo.green.addonsupport.access.value;

/**
 * A boolean value.
 */
public interface BoolValue extends Value {
}
