package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

/**
 * Thrown by a reporting-action processor when its action was aborted before it completed.
 */
public class RAAbortedException extends CJException
{
    public RAAbortedException()
    {
        super();
    }

    public RAAbortedException(String msg)
    {
        super(msg);
    }

    public RAAbortedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
