package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when a node is locked by another data session.
 */
public class CoreNodeLockedException extends CJRuntimeException
{
    /**
     * Unchecked, so a write to a node can raise it without declaring it.
     */
    public CoreNodeLockedException(final String msg)
    {
        super(msg);
    }

    public CoreNodeLockedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
