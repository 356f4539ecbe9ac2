package com.callazo.green.web.reports.netstat;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class NetStatFilter implements TreeWalkerFilter
{
    private int filterOnNodeType;

    public NetStatFilter(int nodeType)
    {
        this.filterOnNodeType = nodeType;
    }

    // 4096: controller, 8192: equipment
    public boolean shouldProcessNode(CoreNode node)
    {
        // If the filter was built for controllers, only controllers are processed. Any other node
        // type means equipment and controllers both.
        if(filterOnNodeType == 4096){
            return node.isInCategory(4096);
        }else{
            return node.isInCategory(8192) || node.isInCategory(4096);
        }
    }

    public List getFilteredChildren(CoreNode node)
    {
        boolean defer = true;

        // Equipment nodes are leaves, so nothing under them is visited.
        if (node.isInCategory(8192))
            return new ArrayList(); // we don't traverse for equipment

        List results = node.getChildrenByCategory(48, defer);

		// Traverse results list and replace virtual equipment with real equipment
		ListIterator it = results.listIterator();

		while (it.hasNext())
		{
			CoreNode nextNode = (CoreNode)it.next();
			CoreNode equip = nextNode;

			// Virtual equipment is swapped for its target node, which is then filtered like any
			// other node. If the target cannot be resolved, the entry is dropped, so the list may
			// shrink.
			if (nextNode.isInCategory(268435456))
			{
				try
				{
					// Replace the virtual equipment with the real equipment
					equip = nextNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
					it.set(equip);
				}
				catch (Exception e)
				{
					// if the linkage to the target is broken we skip it
					it.remove();
				}
			}
		}

		return results;
    }

}
