package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Raised when a node is not of the data type the caller asked for.
 */
public class CJInvalidDataTypeException extends CJRuntimeException
{
    public CJInvalidDataTypeException(final String msg)
    {
        super(msg);
    }

    /**
     * Keeps the failure that exposed the wrong type as the cause.
     */
    public CJInvalidDataTypeException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
