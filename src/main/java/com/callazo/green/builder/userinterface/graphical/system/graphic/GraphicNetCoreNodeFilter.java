/*
 * Chooses the children of a core node for the network graphic tree, sorting them before returning.
 * Nodes in category 4096 get children matching 1081344 (with the extra true flag), and nodes in
 * category 1048576 get none. All other nodes get their category-4 children. Both overloads give
 * the same result.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;

import java.util.Collections;
import java.util.List;

public class GraphicNetCoreNodeFilter implements CoreNodeFilter
{
    public List getFilteredChildren(CoreNode coreNode)
    {
        List children;
        if (coreNode.isInCategory(4096))
        {
            children = coreNode.getChildrenByCategory(1081344, true);
        }
        else if (coreNode.isInCategory(1048576))
        {
            children = Collections.EMPTY_LIST;
        }
        else
        {
            children = coreNode.getChildrenByCategory(4);
        }

        return CoreNode.sort(children);
    }

    /**
     * Ignores extraMBs entirely and repeats the single-argument logic, so callers get identical
     * lists either way.
     */
    public List getFilteredChildren(CoreNode coreNode, String[] extraMBs)
    {
        List children; // UNUSED the extra MB's
        if (coreNode.isInCategory(4096))
        {
            children = coreNode.getChildrenByCategory(1081344, true);

        }
        else if (coreNode.isInCategory(1048576))
        {
            children = Collections.EMPTY_LIST;
        }
        else
        {
            children = coreNode.getChildrenByCategory(4);
        }

        return CoreNode.sort(children);
    }
}
