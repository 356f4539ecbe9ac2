package com.callazo.green.common;

/**
 * Thrown when a parameter has a wrong type or value.
 */
public class CJParameterException extends CJException
{
    public CJParameterException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that showed the parameter was wrong as the cause.
     */
    public CJParameterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
