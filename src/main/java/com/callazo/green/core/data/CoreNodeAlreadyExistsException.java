package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Raised when a node with the same reference name already exists under the parent.
 */
public class CoreNodeAlreadyExistsException extends CJException
{
    /**
     * A checked CJException and not a CoreDatabaseException, so callers must catch or declare it.
     */
    public CoreNodeAlreadyExistsException(final String msg)
    {
        super(msg);
    }

    public CoreNodeAlreadyExistsException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
