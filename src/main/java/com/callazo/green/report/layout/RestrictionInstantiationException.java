package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;

/**
 * Thrown when a report restriction cannot be created from its definition.
 */
public class RestrictionInstantiationException extends CJException
{
    public RestrictionInstantiationException()
    {
        super();
    }

    public RestrictionInstantiationException(String msg)
    {
        super(msg);
    }

    /**
     * The cause is kept so that Where's trace of a failed restriction shows the underlying
     * failure.
     */
    public RestrictionInstantiationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
