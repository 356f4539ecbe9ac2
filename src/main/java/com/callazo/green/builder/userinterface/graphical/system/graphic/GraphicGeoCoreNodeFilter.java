/*
 * Picks which children of a core node the graphic tree shows. Nodes in category 8192 get their
 * list from MbInfo, optionally widened by extra MB names. Central-value nodes get no children, and
 * all other nodes get their category-2 children, sorted.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MbInfo;
import com.callazo.green.core.utility.CentralValueUtil;

import java.util.Collections;
import java.util.List;

public class GraphicGeoCoreNodeFilter implements CoreNodeFilter
{
    public GraphicGeoCoreNodeFilter()
    {
    }

    public List getFilteredChildren(CoreNode coreNode)
    {
        // Passes an empty extra-MB array, so only the node's own MB children are looked up.
        return getFilteredChildren(coreNode, new String[0]);
    }

    public List getFilteredChildren(CoreNode coreNode, final String[] extraMBs)
    {
        if (coreNode.isInCategory(8192))
        {
            try
            {
                return MbInfo.getCoreNodeChildList(coreNode,extraMBs);
            }
            catch (CoreNotFoundException e)
            {
                // A failed lookup yields an empty list instead of an exception, so the tree shows
                // the node with no children.
                return Collections.emptyList();
            }
        }

        else if (CentralValueUtil.isCentralValue(coreNode))
        {
            // We don't support the extra MB's
            return Collections.emptyList();
        }
        else
        {
            List<CoreNode> children = coreNode.getChildrenByCategory(2);
            return CoreNode.sort(children);
        }
    }
}
