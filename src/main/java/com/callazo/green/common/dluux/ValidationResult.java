package com.callazo.green.common.dluux;

/**
 * Outcome of validating a value: valid or not, and the message explaining why not.
 */
public class ValidationResult
{
    private final boolean valid;
    private final String message;

    /**
     * message explains an invalid result and may be null.
     */
    public ValidationResult(boolean valid, String message)
    {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getMessage()
    {
        return message;
    }
}
