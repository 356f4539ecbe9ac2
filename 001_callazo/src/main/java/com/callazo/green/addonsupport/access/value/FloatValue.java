package com.callazo.green.addonsupport.access.value;

/**
 * A float value.
 */
public interface FloatValue extends Value {
}
