package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;

/**
 * Thrown when trend records cannot be read from or written to the trend database.
 */
public class TrendRecordManagerException extends CJException
{
    /**
     * These constructors only pass through to CJException and add no state.
     */
    public TrendRecordManagerException()
    {
        super();
    }

    public TrendRecordManagerException(String msg)
    {
        super(msg);
    }

    public TrendRecordManagerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
