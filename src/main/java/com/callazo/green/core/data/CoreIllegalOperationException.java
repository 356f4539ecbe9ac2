package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when an operation is not allowed on a node (e.g. a child type the parent refuses).
 */
public class CoreIllegalOperationException extends CJException
{
    /**
     * This is not a CoreDatabaseException, so handlers of database errors do not catch it.
     */
    public CoreIllegalOperationException(final String msg)
    {
        super(msg);
    }

    public CoreIllegalOperationException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
