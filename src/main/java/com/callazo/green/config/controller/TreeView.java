package com.callazo.green.config.controller;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.awt.Component;
import java.util.List;

/**
 * One tree of the site builder (geographic, network, a source tree, debug...). It shows the
 * nodes of one tree type of a database session, holds the selection and is told about nodes
 * that were added, changed or deleted.
 */
public interface TreeView
{
    public String getDisplayName();

    public int getTreeType();

    public int getViewType();

    public Component getComponent();

    public void requestFocus();

    // ==== content =============================================================================

    public void populateTree(CoreDataSession session);

    public TreeViewNode getRootNode();

    /**
     * Finds the node that shows the given core node in this view.
     */
    public TreeViewNode getTreeViewNode(CoreNode coreNode);

    /**
     * Looks up the node at a point in this view.
     */
    public TreeViewNode getNodeAt(int x, int y);

    public void nodeAdded(CoreNode newNode, boolean select);

    public void updateNode(CoreNode node);

    public void updateNodes(List<CoreNode> nodes);

    public void updateNodes(List<CoreNode> nodes, boolean forceRevalidation);

    public void nodeDeleted(CoreNode deletedNode);

    public void nodesDeleted(List<CoreNode> deletedNodes);

    public void updateTreeProperties();

    public void visuallyUpdate();

    // ==== selection ===========================================================================

    public CoreNode getSelectedCoreNode();

    public List<CoreNode> getSelectedCoreNodes();

    public void setSelectedCoreNode(CoreNode nodeToSelect);

    public void setSelectedCoreNodes(List<CoreNode> nodesToSelect);

    /**
     * Returns the tree node, whereas getSelectedCoreNode returns a core node.
     */
    public TreeViewNode getFirstSelectedTreeNode();

    public List<TreeViewNode> getSelectedTreeNodes();

    public int getSelectionCount();

    // ==== expansion ===========================================================================

    public void expand(TreeViewNode treeViewNode);

    public void collapse(TreeViewNode treeViewNode);

    public boolean isExpanded(TreeViewNode treeViewNode);

    public boolean isCollapsed(TreeViewNode treeViewNode);
}
