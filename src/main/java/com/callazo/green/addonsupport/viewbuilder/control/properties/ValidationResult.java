/*
 * Holds whether validation failed and an optional message. The no-argument constructor yields
 * success with a null message, and the single-string constructor always marks an error.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

public class ValidationResult
{
    public static final ValidationResult NO_ERROR = new ValidationResult();

    private boolean isInError;
    private String errorMessage;

    public ValidationResult()
    {
        // quick, easy way to produce a successful result
    }

    public ValidationResult(String message)
    {
        this.errorMessage = message;
        isInError = true;
    }

    /**
     * Sets both fields independently, so a result may not be in error yet still carry a message.
     */
    public ValidationResult(boolean isInError, String errorMessage)
    {
        this.isInError = isInError;
        this.errorMessage = errorMessage;
    }

    public boolean isInError()
    {
        return isInError;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    @Override
    public String toString()
    {
        // Reports three cases: in error, no error with a null message, and no error that still has
        // a message.
        if (isInError)
        {
            return "Is In Error: " + errorMessage;
        }
        else if (errorMessage == null)
        {
            return "No Error";
        }
        else
        {
            // a non null error message with isInError false
            return "No Error but has error message: " + errorMessage;
        }
    }

}
