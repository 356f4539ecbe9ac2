package com.callazo.green.core.event;

import com.callazo.green.common.CJException;

/**
 * Thrown when an alarm/event cannot be handed to the event request service or imported.
 */
public class CoreEventManagerException extends CJException
{
    /**
     * The form without a message; the others add a message and a cause.
     */
    public CoreEventManagerException()
    {
        super();
    }

    public CoreEventManagerException(String msg)
    {
        super(msg);
    }

    public CoreEventManagerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
