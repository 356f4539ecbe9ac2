package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when a node has been deleted from the database.
 */
public class CoreNodeDeletedException extends CJRuntimeException
{
    /**
     * Unchecked, so any access to a node can raise it without a throws clause.
     */
    public CoreNodeDeletedException(final String msg)
    {
        super(msg);
    }

    public CoreNodeDeletedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
