/*
 * Represents a node picked in a graphic system tree. The selection is the tree's relative path for
 * that node, fetched on each call. The node's kind and whether it is the tree's base node are
 * computed once in the constructor.
 */
package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.BaseNodeSystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.GraphicSystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;

public class GraphicTreeSystemSelection extends SystemSelection implements BaseNodeSystemSelection {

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

    private GraphicSystemTree tree = null;
    private boolean isTheBase = false;

    public boolean isTheBase() {
        return isTheBase;
    }
    public BaseNodeSystemTree getTree() {
        return tree;
    }

    public GraphicTreeSystemSelection(SystemTreeNode selectedSystemTreeNode, GraphicSystemTree selectedTree) {
        this.systemTreeNode = selectedSystemTreeNode;
        this.tree = selectedTree;
        // Both values are cached here, so later changes to the node or tree do not update getType
        // or isTheBase.
        type = getType(systemTreeNode);
        isTheBase = tree.isBaseNode(systemTreeNode);
    }

    /**
     * Checks run in order, so category 8192 means equipment whatever the node type. Node type 9
     * gives area, 5 gives tree_root, and null or anything else gives other.
     */
    public static TYPE getType(SystemTreeNode systemTreeNode) {
        if (systemTreeNode != null) {
            if (systemTreeNode.getCoreNode().isInCategory(8192)) {
                return TYPE.equipment;
            } else if (systemTreeNode.getCoreNode().getNodeType() == 9) {
                return TYPE.area;
            } else if (systemTreeNode.getCoreNode().getNodeType() == 5) {
                return TYPE.tree_root;
            }
        }
        return TYPE.other;
    }

}
