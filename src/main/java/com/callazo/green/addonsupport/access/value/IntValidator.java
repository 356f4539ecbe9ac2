/*
 * Checks an int, or its text form, against this validator's rules.
 */
package com.callazo.green.addonsupport.access.value;

/**
 * Validates integer values.
 */
public interface IntValidator extends Validator {
    boolean isValid(int testValue);

    boolean isValid(String testValue);
}
