package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * Thrown when a report request produces more result items than it is allowed to.
 */
public class MaxCountExceededException extends CJException
{
    public MaxCountExceededException()
    {
        super();
    }

    /**
     * The message should tell the count that was exceeded.
     */
    public MaxCountExceededException(String msg)
    {
        super(msg);
    }

    public MaxCountExceededException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
