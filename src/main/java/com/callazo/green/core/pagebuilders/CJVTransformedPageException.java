package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A value binding of a page transformed from a CJV view cannot be made: the expression does not
 * resolve ({@link #INVALID_EXPRESSION}) or resolves to a node that cannot be bound
 * ({@link #INVALID_NODE}).
 */
public class CJVTransformedPageException extends CJException
{
    /**
     * Reason codes for getReason; the constructor accepts any byte.
     */
    public static final byte INVALID_EXPRESSION = 0;
    public static final byte INVALID_NODE = 1;

    private final String expression;
    private final byte reason;

    public CJVTransformedPageException(String expression, byte reason)
    {
        // Any reason but INVALID_NODE is worded as an invalid expression, e.g. "Invalid expression
        // a/b".
        super((reason == INVALID_NODE ? "Cannot bind to node " : "Invalid expression ") + expression);
        this.expression = expression;
        this.reason = reason;
    }

    public String getExpression()
    {
        return expression;
    }

    public byte getReason()
    {
        return reason;
    }
}
