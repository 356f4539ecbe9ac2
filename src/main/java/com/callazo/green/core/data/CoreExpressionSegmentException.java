package com.callazo.green.core.data;

/**
 * Raised when one segment of a core expression cannot be resolved.
 */
public class CoreExpressionSegmentException extends CoreExpressionException
{
    /**
     * This is a CoreExpressionException, so handlers of that type also catch it.
     */
    public CoreExpressionSegmentException(final String msg)
    {
        super(msg);
    }

    public CoreExpressionSegmentException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
