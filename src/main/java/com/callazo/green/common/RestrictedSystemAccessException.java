package com.callazo.green.common;

/**
 * Thrown when the product (its channel or licence) does not allow access to a system or operation.
 */
public class RestrictedSystemAccessException extends CJException
{
    public RestrictedSystemAccessException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace stays with this one.
     */
    public RestrictedSystemAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
