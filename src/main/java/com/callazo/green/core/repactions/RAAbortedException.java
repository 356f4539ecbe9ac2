package com.callazo.green.core.repactions;

/**
 * Thrown by a reporting-action processor when its action was aborted before it completed.
 */
public class RAAbortedException extends RAException
{
    /**
     * Thrown after the record's status has been set to aborted.
     */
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
