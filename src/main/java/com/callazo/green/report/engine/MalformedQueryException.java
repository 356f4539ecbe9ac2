package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * Thrown when a report query (request XML) is not well formed or holds an illegal value.
 */
public class MalformedQueryException extends CJException
{
    public MalformedQueryException()
    {
        super();
    }

    /**
     * The message should name the bad part of the query.
     */
    public MalformedQueryException(String msg)
    {
        super(msg);
    }

    public MalformedQueryException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
