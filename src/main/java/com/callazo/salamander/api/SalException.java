package com.callazo.salamander.api;

/**
 * A failure reading or using a SAL (equipment library) file or service.
 */
public class SalException extends Exception
{
    public SalException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, so its stack trace is not lost.
     */
    public SalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
