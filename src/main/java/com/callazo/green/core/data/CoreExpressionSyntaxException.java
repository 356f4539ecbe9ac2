package com.callazo.green.core.data;

/**
 * Raised when a core expression is not well formed.
 */
public class CoreExpressionSyntaxException extends CoreExpressionException
{
    /**
     * This is a CoreExpressionException; catch this type alone to tell malformed expressions
     * apart.
     */
    public CoreExpressionSyntaxException(final String msg)
    {
        super(msg);
    }

    public CoreExpressionSyntaxException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
