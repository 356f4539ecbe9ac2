/*
 * Sizes a variable-length string context from its length default: the header size grows by that
 * many bytes, and the string node's access specifier gets the same length. When no default ends in
 * "length" the context is left untouched. Number, expression and data-value failures become
 * CoreNotFoundException.
 */
package com.callazo.green.core.data.contexts;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * Stretchy string.
 *
 *
 */
public class StretchyStringContextHandler implements ContextHandler
{
    @Override
    public void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CJException
    {
        try
        {
            CoreNode lengthNode = findValueFromDefaults(contextFullName, defaults, "length");
            if (lengthNode == null)
                return;
           long stringLength = Long.parseLong(lengthNode.getValueString());

            CoreNode size = context.evalToNode("context_header/size");
            // Example: a header size of 6 and a length of 10 give 16, while a length of 9 would
            // make 15 and throw before any node is changed.
            long sizePlusStringLength = Long.parseLong(size.getAttribute(CoreNode.VALUE)) + stringLength;
            if (sizePlusStringLength % 2 != 0)
                throw new CJDataValueFormatException("Context " + contextFullName + " size does not fall on an even byte boundary!");

            size.setAttribute(CoreNode.VALUE, Long.toString(sizePlusStringLength));

            // Drops the first four characters, the length of "PMT_", then trailing digits and one
            // underscore, so "PMT_abc_12" looks up context_body/abc.
            String contextShortName = ContextUtility.stripTrailingDigitsAndUnderscore(contextFullName.substring("PMT_".length()));
            CoreNode stringNode = context.evalToNode("context_body/" + contextShortName);
            // Rewrites the second comma field of the access specifier, so "X,0,Y" becomes "X,10,Y"
            // for a length of 10.
            ContextUtility.updateAccessSpecifier(stringNode, stringLength);
        }
        catch (NumberFormatException nfe)
        {
            throw new CoreNotFoundException("Could not process context children for " + contextFullName, nfe);
        }
        catch (CoreExpressionException ce)
        {
            throw new CoreNotFoundException("Could not process context children for " + contextFullName, ce);
        }
        catch (CJDataValueException de)
        {
            throw new CoreNotFoundException("Could not process context children for " + contextFullName, de);
        }
    }

    /**
     * Same search as the default handler's helper: the first match in list order, or null.
     */
    private CoreNode findValueFromDefaults(String parentContext, List<CoreNode> defaults, String value)
    {
        for (CoreNode node : defaults)
        {
            String expression = node.getAttribute(CoreNode.EXPRESSION);
            if (expression != null && expression.contains(parentContext) && expression.endsWith(value))
                return node;

        }
        return null;  // no matching default
    }
}
