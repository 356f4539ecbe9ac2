/*
 * Shared base for selections in a touch-view device tree. It keeps the selected node, the tree and
 * a property name, and returns the node's relative path as the selection. createPath is left to
 * subclasses, which read selectedTreeNode and property directly. The node's kind is classified
 * once in the constructor.
 */
package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.viewbuilder.touchview.userinterface.system.TouchViewDeviceTree;

public abstract class TouchViewTreeDeviceSelection extends SystemSelection {

    protected SystemTreeNode selectedTreeNode;

    @Override
    public abstract String createPath();

    @Override
    public String getSelection() {
        return tree.getNodesRelativePath(selectedTreeNode);
    }



    public enum  SelectionType { equipment, driver, microblock, other}
    private SelectionType type = SelectionType.other;
    private TouchViewDeviceTree tree = null;
    protected String property;

    public TouchViewTreeDeviceSelection(SystemTreeNode selectedSystemTreeNode, TouchViewDeviceTree selectedTree, String property) {
        this.selectedTreeNode = selectedSystemTreeNode;
        this.tree = selectedTree;
        this.property = property;
        type = getType(selectedTreeNode);
    }

    public SelectionType getType() {
        return type;
    }

    /**
     * Category 8192 is checked before 1048576, so a node in both is equipment; a null node, or one
     * in neither, is other.
     */
    private SelectionType getType(SystemTreeNode systemTreeNode) {
        if (systemTreeNode != null) {
            if (systemTreeNode.getCoreNode().isInCategory(8192)) {
                return SelectionType.equipment;
            } else if (systemTreeNode.getCoreNode().isInCategory(1048576)) {
                return SelectionType.driver;
            }
        }
        return SelectionType.other;
    }}
