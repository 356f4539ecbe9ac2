package com.callazo.green.web.cjx.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

/**
 * A {@link NodeFilter} that compares the result of an expression evaluation to the given expected value, and only
 * returns <code>true</code> if the evaluated value equals the given expected value. The evaluation uses
 * {@link com.callazo.green.core.data.CoreNode#evalToDisplayValueString(String, boolean)}.
 *
 */
public class NodeExpressionFilter implements NodeFilter
{
    String expression;
    String value;

    /**
     * Instantiate a NodeExpressionFilter.
     * @param expression The expression that will be evaluated against candidate {@link com.callazo.green.core.data.CoreNode}
     *                   instances via {@link com.callazo.green.core.data.CoreNode#evalToDisplayValueString(String, boolean)}.
     * @param value The expression's evaluation result must exactly match this given string value with a case-sensitive
     *              <code>equals</code> for {@link #allowNode} to return <code>true</code>.
     */
    public NodeExpressionFilter(String expression, String value)
    {
        this.expression = expression;
        this.value = value;
    }

    public boolean allowNode(CoreNode node)
    {
        try
        {
            // The second argument is passed as false to the display-value evaluation.
            String result = node.evalToDisplayValueString(expression, false);
            // A null result matches only a null expected value, so a missing value can be selected
            // by passing null.
            if (result == null)
                return value == null;

            return result.equals(value);
        }
        catch (CJException e)
        {
            // A failed evaluation rejects the node rather than propagating the error.
            return false;
        }
    }
}
