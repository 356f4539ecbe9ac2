package com.callazo.green.addonsupport.access;

/**
 * This exception indicates that an error occurred trying to read or write a trend value.
 */
public class TrendException extends Exception
{
    /**
     * Message only, with no cause chained.
     */
    public TrendException(String message)
    {
        super(message);
    }

    public TrendException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The message is derived from the cause, as in Exception(Throwable).
     */
    public TrendException(Throwable cause)
    {
        super(cause);
    }
}
