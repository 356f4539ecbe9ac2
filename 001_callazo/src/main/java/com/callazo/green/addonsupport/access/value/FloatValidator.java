package com.callazo.green.addonsupport.access.value;

/**
 * Validates float values.
 */
public interface FloatValidator extends Validator {
}
