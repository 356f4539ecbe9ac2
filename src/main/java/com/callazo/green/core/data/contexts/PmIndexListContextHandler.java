/*
 * Expands an index-list context to one index node per matching default and adds 4 bytes per index
 * to the header size. Number parsing, expression and data-value failures are all rethrown as
 * CoreNotFoundException naming the context.
 */
package com.callazo.green.core.data.contexts;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class PmIndexListContextHandler implements ContextHandler
{
    @Override
    public void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CJException
    {
        try
        {
            List<CoreNode> indexes = filterIndexesFromDefaults(contextFullName, defaults);

            CoreNode elements = context.evalToNode("context_body/indexes");
            CoreNode index = elements.getChild("index");

            // The existing index node counts as the first, so clones start at index1, and with
            // zero or one matching default nothing is cloned.
            for (int i = 1; i < indexes.size(); i++)
                index.clone(elements, "index" + i);

            // Example: 3 matching defaults and a header size of 10 give 10 + 12 = 22, which passes
            // the even check below.
            long indexesSize = indexes.size() * 4;

            CoreNode size = context.evalToNode("context_header/size");
            long newSize = Long.parseLong(size.getAttribute(CoreNode.VALUE)) + indexesSize;
            if (newSize % 2 != 0)
                throw new CJDataValueFormatException("Context " + contextFullName + " size does not fall on an even byte boundary!");

            size.setAttribute(CoreNode.VALUE, Long.toString(newSize));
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
     * Keeps defaults whose expression contains the context name and still ends with "index" once
     * trailing digits and one underscore are removed. For example, "..._index_2" and "..._index"
     * both match, and the result keeps the defaults' order.
     */
    private List<CoreNode> filterIndexesFromDefaults(String parentContext, List<CoreNode> defaults)
    {
        List<CoreNode> filtered = new ArrayList<CoreNode>();

        for (CoreNode node : defaults)
        {
            String expression = node.getAttribute(CoreNode.EXPRESSION);
            if (expression != null && expression.contains(parentContext))
            {
                String shortName = ContextUtility.stripTrailingDigitsAndUnderscore(expression);
                if (shortName.endsWith("index"))
                    filtered.add(node);
            }
        }

        return filtered;
    }
}
