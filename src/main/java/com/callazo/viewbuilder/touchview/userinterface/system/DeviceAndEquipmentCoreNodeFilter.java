package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeFilter;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MbInfo;
import com.callazo.green.core.utility.CentralValueUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree filter that shows Equipment under Devices and Microblocks under Equipment, dropping central
 * values elsewhere.
 */
public class DeviceAndEquipmentCoreNodeFilter implements CoreNodeFilter
{
    // get this nodes children
    public List getFilteredChildren(CoreNode coreNode)
    {
        // Both overloads ignore any extra filter arguments and use the same device-based rules.
        return deviceFilteredChildren(coreNode);
    }

    // get this nodes children
    public List getFilteredChildren(CoreNode coreNode, String[] strings)
    {
        return deviceFilteredChildren(coreNode);
    }

    private List deviceFilteredChildren(CoreNode node)
    {
        // Stays empty for central values, so such nodes show no children.
        List<CoreNode> children = new ArrayList<CoreNode>();

        // if this node is a Device add all the direct descendants identified as Equipment
        if (node.isInCategory(4096))
        {
            addDeviceDirectDescendants(node, children);
        }
        // Combination of the Device.Equipment and Microblock.Equipment (Trend / AlarmDef)
        else if (node.isInCategory(8192))
        {
            addEquipmentMicroblocks(node, children);
        }
        // Otherwise these are the children from an Equipment (filter out Microblock.Equipment (Trend / AlarmDef)
        else if(!CentralValueUtil.isCentralValue(node)) // all types of central values are filtered out here.
            children = node.getChildrenByCategory(2);

        // Every branch returns a sorted list, so callers see a stable order whatever the source
        // list order.
        return CoreNode.sort(children);
    }

    private void addDeviceDirectDescendants(CoreNode node, List<CoreNode> coreNodes)
    {
        List<CoreNode> children = node.getChildren();
        // for each child: resolve invisible device references to their Equipment,
        // otherwise keep children of the matching category
        for(CoreNode coreNode : children)
        {
            try
            {
                // For type 2 children the reference is resolved through findInTree and only kept
                // when the target is Equipment; other children are kept only if in the other
                // category.
                if (coreNode.getNodeType() == 2)
                {
                    CoreNode child = coreNode.findInTree(1);
                    if (child.isInCategory(8192))
                        coreNodes.add(child);

                }
                else if(coreNode.isInCategory(1048576))
                    coreNodes.add(coreNode);
            }
            catch(CoreNotFoundException e) // The equipment core node is missing for this case, a bad device
            {}
        }
    }

    private void addEquipmentMicroblocks(CoreNode node, List<CoreNode> coreNodes)
    {
        try
        {
            // An empty name array is passed so no extra selection criteria are applied.
            coreNodes.addAll(MbInfo.getCoreNodeChildList(node, new String[0]));
        }
        catch(CoreNotFoundException e) // should only reach this with MBs that are deleted after selection
        {}
    }
}
