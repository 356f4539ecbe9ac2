package com.callazo.green.update;

/**
 * Raised when an update file cannot be read, validated or applied.
 */
public class UpdateException extends Exception
{
    public UpdateException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public UpdateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
