package com.callazo.green.core.data;

/**
 * Raised when a node is locked by another data session.
 */
public class CoreNodeLockedException extends CoreDatabaseException
{
    public CoreNodeLockedException(final String msg)
    {
        super(msg);
    }

    public CoreNodeLockedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
