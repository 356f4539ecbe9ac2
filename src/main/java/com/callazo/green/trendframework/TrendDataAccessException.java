/*
 * CJException subtype for trend data access failures, with an optional cause passed on unchanged.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;

public class TrendDataAccessException extends CJException
{
    public TrendDataAccessException(String reason)
    {
        super(reason);
    }
    public TrendDataAccessException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
