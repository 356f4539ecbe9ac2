package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;

/**
 * Thrown by the trend historian service and its APIs when a trend request cannot be carried out.
 */
public class TrendHistorianServiceException extends CJException
{
    /**
     * These constructors only pass through to CJException and add no state.
     */
    public TrendHistorianServiceException()
    {
        super();
    }

    public TrendHistorianServiceException(String msg)
    {
        super(msg);
    }

    public TrendHistorianServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
