package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class GqlExpression implements Selector
{
    private String expr;
    private boolean isMultiSelect;
    private boolean mustExist;

    public GqlExpression(Element sourceElem)
    {
        expr = sourceElem.getTextTrim();
        isMultiSelect = expr.endsWith("/*") || expr.equals("*");
        mustExist = Boolean.valueOf(sourceElem.getAttributeValue("mustExist", "true"));
    }

    /**
     * given a node will return the nodes or node specified in the XML
     * @param node node to evaluate the GQL expression
     * @return list of nodes if this was a multi list return or returns single selection list if this was a single object return. empty if nothing found
     */
    @Override
    public List selectNodes(CoreNode node)
    {
        try
        {
            if (isMultiSelect)
                return node.evalToNodes(expr);
            else
                return Collections.singletonList(node.evalToNode(expr));
        }
        catch (CoreExpressionException e)
        {
            // With mustExist off, an expression that does not evaluate yields an empty list rather
            // than failing.
            if (mustExist)
                throw new UpgradeFailedException("Required expression " + expr + " does not evaluate from " + node.getFullPath(), e);
            else
                return Collections.EMPTY_LIST;
        }
    }
}
