/*
 * Checks a float, or its text form, against this validator's rules.
 */
package com.callazo.green.addonsupport.access.value;

/**
 * Validates float values.
 */
public interface FloatValidator extends Validator {
    boolean isValid(float testValue);

    boolean isValid(String testValue);
}
