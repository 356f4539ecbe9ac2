package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when data that a node needs (blob, connection or extent data) is missing from the database.
 */
public class CoreMissingDataException extends CJRuntimeException
{
    /**
     * Unchecked, so code reading node data need not declare it, unlike CoreNotFoundException.
     */
    public CoreMissingDataException(final String msg)
    {
        super(msg);
    }

    public CoreMissingDataException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
