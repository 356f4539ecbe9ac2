package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

/**
 * Base of the exceptions of reporting (alarm) actions, also thrown when an action cannot be
 * handled, e.g. aborted when it is neither running nor queued.
 */
public class RAException extends CJException
{
    /**
     * Catching this catches both the aborted and the failed action exceptions.
     */
    public RAException()
    {
        super();
    }

    public RAException(String msg)
    {
        super(msg);
    }

    public RAException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
