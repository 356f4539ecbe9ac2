/*
 * A tree of the whole system that reports each node's full path. It differs from
 * TouchViewDeviceTree in the path it returns and in having no separately placed root.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.core.data.CoreNode;

/**
 * This class is very similar to class TouchViewDeviceTree and SystemTree
 */
public class TouchViewSystemTree extends SystemTree
{

    protected TouchViewSystemTree(SystemTreeType systemTreeType)
    {
        super(systemTreeType);
    }

    public String getNodesRelativePath(SystemTreeNode systemTreeNode)
    {
        String path = "";
        if (systemTreeNode != null)
        {
            CoreNode coreNode = (CoreNode) systemTreeNode.getUserObject();
            // A null tree node gives an empty string instead of a path.
            path = coreNode.getFullPath();
        }
        return path;
    }
}
