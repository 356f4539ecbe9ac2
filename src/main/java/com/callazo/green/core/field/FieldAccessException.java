package com.callazo.green.core.field;

import com.callazo.green.common.CJException;

/**
 * No field access can be made for an access specifier (unknown access method, no permission, file object missing).
 */
public class FieldAccessException extends CJException
{
    public FieldAccessException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped the access from being made as the cause.
     */
    public FieldAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
