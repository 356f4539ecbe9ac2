package com.callazo.green.common;

/**
 * Thrown when waiting for an operation to complete takes longer than allowed.
 */
public class CJSyncTimeoutException extends CJException
{
    /**
     * Both constructors pass straight to CJException; the second keeps the cause.
     */
    public CJSyncTimeoutException(String message)
    {
        super(message);
    }

    public CJSyncTimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
