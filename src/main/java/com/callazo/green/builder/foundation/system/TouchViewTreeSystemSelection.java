/*
 * Represents a node picked in a touch-view system tree, with the same path and classification as
 * GraphicTreeSystemSelection but no base-node flag. The selection is the tree's relative path,
 * read on each call, and the type is fixed at construction.
 */
package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.viewbuilder.touchview.userinterface.system.TouchViewSystemTree;

public class TouchViewTreeSystemSelection extends SystemSelection {

    private SystemTreeNode systemTreeNode;


    @Override
    public String getSelection() {
        return tree.getNodesRelativePath(systemTreeNode);
    }

    public enum TYPE {equipment, area, tree_root, other}

    private TYPE type = TYPE.other;

    public TYPE getType() {
        return type;
    }

    private TouchViewSystemTree tree = null;

    public TouchViewSystemTree getTree() {
        return tree;
    }

    public TouchViewTreeSystemSelection(SystemTreeNode selectedSystemTreeNode, TouchViewSystemTree selectedTree) {
        this.systemTreeNode = selectedSystemTreeNode;
        this.tree = selectedTree;
        type = getType(systemTreeNode);
    }

    /**
     * Category 8192 wins over node type; type 9 gives area, 5 gives tree_root, and null or any
     * other node gives other.
     */
    public static TYPE getType(SystemTreeNode systemTreeNode) {
        if (systemTreeNode != null) {
            if (systemTreeNode.getCoreNode().isInCategory(8192)) {
                return TYPE.equipment;
            } else if (systemTreeNode.getCoreNode().getNodeType() == 9) {
                return TYPE.area;
            } else if (systemTreeNode.getCoreNode().getNodeType() == 5)  {
                return TYPE.tree_root;
            }
        }
        return TYPE.other;
    }


}
