package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;

/**
 * Thrown when a schedule cannot be resolved or encoded for a device; the error number identifies the failure.
 */
public class ScheduleException extends CJException
{
    public ScheduleException()
    {
        super();
    }

    public ScheduleException(String msg)
    {
        super(msg);
    }

    public ScheduleException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The error number comes first in the superclass call, the reverse of this constructor's
     * order.
     */
    public ScheduleException(String msg, int errorNumber)
    {
        super(errorNumber, msg);
    }
}
