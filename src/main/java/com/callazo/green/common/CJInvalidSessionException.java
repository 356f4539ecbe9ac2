package com.callazo.green.common;

/**
 * Thrown when a user session cannot be found or is no longer valid.
 */
public class CJInvalidSessionException extends CJException
{
    public CJInvalidSessionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that showed the session was invalid as the cause.
     */
    public CJInvalidSessionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
