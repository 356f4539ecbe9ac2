package com.callazo.green.common;

/**
 * Thrown (unchecked) when data cannot be stored as given, e.g. characters XML does not allow.
 */
public class CJIllegalDataException extends CJRuntimeException
{
    public CJIllegalDataException(String message)
    {
        // Unchecked, so code storing data need not declare it; the message says what was refused.
        super(message);
    }

    public CJIllegalDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
