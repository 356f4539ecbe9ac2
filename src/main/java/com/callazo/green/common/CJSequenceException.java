package com.callazo.green.common;

/**
 * Thrown when an operation is called out of order, e.g. before what it needs has been set up.
 */
public class CJSequenceException extends CJRuntimeException
{
    /**
     * Unchecked, as a CJRuntimeException, so an out-of-order call needs no throws clause.
     */
    public CJSequenceException(String message)
    {
        super(message);
    }

    public CJSequenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
