/*
 * Marks the object_pointer node of a context's single element as neither downloaded nor uploaded.
 * It also offers helpers that subclasses use to search the defaults list and to add a
 * database-only object_ref copy of an element.
 */
package com.callazo.green.core.data.contexts;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class DefaultPMTContextHandler implements ContextHandler
{
    @Override
    public void process(CoreNode context, String contextFullName, List<CoreNode> defaults) throws CJException
    {
        CoreNode objectPointer = context.evalToNode("context_body/element/object_pointer");
        flagNodeCantDownloadOrUpload(objectPointer);
    }

    /**
     * Acts only when a default ending in object_pointer exists for the context. The clone is added
     * beside the element under the same parent, takes that default's value, and gets an access
     * length of 0.
     */
    protected void copyObjectPointerToDatabaseOnlyNode(String contextFullName, List<CoreNode> defaults, CoreNode element) throws CJDataValueException
    {
        CoreNode objectPointer = findValueFromDefaults(contextFullName, defaults, "object_pointer");
        if (objectPointer != null)
        {
            CoreNode objectRef = element.clone(element.getParent(), "object_ref");
            objectRef.setFlag(CoreNode.IS_DOWNLOADED, false);
            objectRef.setFlag(CoreNode.IS_UPLOADED, false);
            String objectPointerValue = objectPointer.getAttribute(CoreNode.VALUE);
            objectRef.setAttribute(CoreNode.VALUE, objectPointerValue);
            ContextUtility.updateAccessSpecifier(objectRef, 0l);
        }
    }

    protected void flagNodeCantDownloadOrUpload(CoreNode coreNode)
    {
        coreNode.setFlag(CoreNode.IS_DOWNLOADED, false);
        coreNode.setFlag(CoreNode.IS_UPLOADED, false);
    }

    /**
     * Returns the first default, in list order, whose expression contains the context name and
     * ends with the given suffix, or null if none does.
     */
    protected CoreNode findValueFromDefaults(String parentContext, List<CoreNode> defaults, String value)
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
