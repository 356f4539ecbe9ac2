/*
 * Grows a lon_snvt context to the element count given in its defaults. The template element is
 * cloned until there are that many elements, and every object_pointer is flagged as neither
 * downloaded nor uploaded. The header size then grows by 16 bytes per element. Expression and
 * data-value failures are rethrown as CoreNotFoundException naming the context.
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

/**
 * Special handling of context processing for lon_snvt.
 *
 *
 */
public class LonworksContextHandler extends DefaultPMTContextHandler
{
    @Override
    public void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CJException
    {
        try
        {
            List<CoreNode> elementOverrides = filterElementsFromDefaults(contextFullName, defaults);
            // The first filtered default is taken as the element count, so the order of the
            // defaults list decides which node supplies it; the rest stay in the list.
            CoreNode elementCount = elementOverrides.remove(0);
            int numberOfElements = Integer.valueOf(elementCount.getValueString());

            CoreNode elementList = context.evalToNode("context_body/element_list");
            CoreNode element = elementList.getChild("element");
            CoreNode objectPointer = element.evalToNode("object_pointer");
            flagNodeCantDownloadOrUpload(objectPointer);

            // Starts at 1 because the existing template element counts as the first, so a count of
            // 3 adds element1 and element2.
            for (int i = 1; i < numberOfElements; i++)
            {
                 CoreNode clone = element.clone(elementList, "element" + i);
                CoreNode clonedObjectPointer = clone.evalToNode("object_pointer");
                flagNodeCantDownloadOrUpload(clonedObjectPointer);
            }

            // 16 bytes per element
            long elementsSize = numberOfElements * 4 * 4;

            CoreNode size = context.evalToNode("context_header/size");
            // Example: a header size of 20 and 3 elements give 20 + 48 = 68. The parity check runs
            // before the write, so an odd total leaves the size unchanged, though the clones
            // already exist.
            long newSize = Long.parseLong(size.getAttribute(CoreNode.VALUE)) + elementsSize;
            if (newSize % 2 != 0)
                throw new CJDataValueFormatException("Context " + contextFullName + " size does not fall on an even byte boundary!");

            size.setAttribute(CoreNode.VALUE, Long.toString(newSize));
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

    private List<CoreNode> filterElementsFromDefaults(String parentContext, List<CoreNode> defaults)
    {
        List<CoreNode> filtered = new ArrayList<CoreNode>();

        for (CoreNode node : defaults)
        {
            String expression = node.getAttribute(CoreNode.EXPRESSION);
            if (expression != null && expression.contains(parentContext) && expression.contains("element"))
                filtered.add(node);

        }

        return filtered;
    }
}
