package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when a core expression (path, GQL or property reference) cannot be resolved or evaluated.
 */
public class CoreExpressionException extends CJException
{
    /**
     * Segment and syntax failures are subclasses, so catching this type handles both.
     */
    public CoreExpressionException(final String msg)
    {
        super(msg);
    }

    public CoreExpressionException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public CoreExpressionException(final Throwable cause)
    {
        super(cause);
    }
}
