package com.callazo.green.core.event;

import com.callazo.green.common.CJException;

/**
 * Thrown when an event record cannot be read, stored or acknowledged.
 */
public class CoreEventRecordException extends CJException
{
    /**
     * The form without a message; the others add a message and a cause.
     */
    public CoreEventRecordException()
    {
        super();
    }

    public CoreEventRecordException(String msg)
    {
        super(msg);
    }

    public CoreEventRecordException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
