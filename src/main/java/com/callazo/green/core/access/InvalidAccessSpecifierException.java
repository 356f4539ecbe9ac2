package com.callazo.green.core.access;

import com.callazo.green.common.CJException;

/**
 * An access specifier (the text that says how a field value is read or written) is not in a valid format.
 */
public class InvalidAccessSpecifierException extends CJException
{
    public InvalidAccessSpecifierException(String message)
    {
        super(message);
    }

    /**
     * The cause keeps the underlying parse error.
     */
    public InvalidAccessSpecifierException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
