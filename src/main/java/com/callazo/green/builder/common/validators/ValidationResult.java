package com.callazo.green.builder.common.validators;

/**
 * Outcome of a validator: whether the value is valid, and the message to show when it is not.
 */
public class ValidationResult
{
    private final boolean valid;
    private final String errorMessage;

    /**
     * errorMessage may be null for a valid result; toString reads it only for an invalid one.
     */
    public ValidationResult(boolean valid, String errorMessage)
    {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * The message for an invalid value; it is kept for a valid one too, but means nothing then.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    @Override
    public String toString()
    {
        // For example "Invalid: Name is required".
        return valid ? "Valid" : "Invalid: " + errorMessage;
    }
}
