/*
 * Shows a tree rooted at a single device node instead of the whole system. placeSelectedNode
 * stores that node, and reload rebuilds the model from it through the tree type's filter, so a
 * node must be placed before reload has any effect.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import javax.swing.tree.DefaultTreeModel;

/**
 * This class is very similar to class TouchViewSystemTree and SystemTree
 */
public class TouchViewDeviceTree extends SystemTree
{
    private CoreNode selectedNode;

    public TouchViewDeviceTree(SystemTreeType systemTreeType)
    {
        super(systemTreeType);
    }

    public void reload(CoreDataSession coreDataSession)
    {
        // Until a node is placed, reload leaves the current model as it is.
        if(selectedNode != null)
        {
            SystemTreeNode rootNode = new SystemTreeNode(selectedNode, getSystemTreeType().getFilter());
            tree.setModel(new DefaultTreeModel(rootNode));
        }
    }

    public void placeSelectedNode(CoreNode selectedNode)
    {
        this.selectedNode = selectedNode;
    }

    public String getNodesRelativePath(SystemTreeNode systemTreeNode)
    {
        String path = "";
        if (systemTreeNode != null)
        {
            CoreNode coreNode = (CoreNode) systemTreeNode.getUserObject();
            // Uses getPath, where TouchViewSystemTree uses getFullPath. A null tree node gives an
            // empty string.
            path = coreNode.getPath();
        }
        return path;
    }
}
