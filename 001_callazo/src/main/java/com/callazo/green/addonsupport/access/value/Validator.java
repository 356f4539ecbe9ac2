package com.callazo.green.addonsupport.access.value;

/**
 * Validates values and keeps the errors found.
 */
public interface Validator {
}
