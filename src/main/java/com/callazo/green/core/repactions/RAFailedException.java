package com.callazo.green.core.repactions;

/**
 * Thrown by a reporting-action processor when its action failed.
 */
public class RAFailedException extends RAException
{
    /**
     * Thrown after the record's status has been set to failed.
     */
    public RAFailedException()
    {
        super();
    }

    public RAFailedException(String msg)
    {
        super(msg);
    }

    public RAFailedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
