package com.callazo.green.builder.common.validators;

/**
 * Checks a string and returns a result holding the validity and the error message to show.
 */
public interface Validator
{
    /**
     * Validate the provided value.
     * @param value value to validate
     * @return result containing validity and error message
     */
    ValidationResult validate(String value);
}
