package com.callazo.green.config.controller;

import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Owns every tree view of the site builder, on the west (left) and east (right) side, knows
 * which one is active and passes node changes on to all of them.
 */
public interface TreeViewLord
{
    public enum Side {West, East}

    public TreeView createView(Side side, TreeProperties treeProperties);

    public void removeView(TreeView treeView);

    public List<TreeView> getAllTreeViews();

    /**
     * Looks up a view by tree type; getTreeFromViewType looks one up by view type. These are two
     * separate numbers (see TreeView).
     */
    public TreeView getTreeView(int treeType);

    public TreeView getTreeFromViewType(int viewType);

    public TreeView getVisibleView(Side side);

    public TreeView getActiveView();

    public void setActiveView(TreeView newActiveView);

    /**
     * Returns the active view on the other side.
     */
    public TreeView getOpposingActiveView();

    public TreeView getOpposingView(TreeView treeView);

    public void populateTrees(CoreDataSession session);

    public void visuallyUpdate();

    /**
     * Takes a list, whereas each TreeView is told about one added node at a time.
     */
    public void nodesAdded(List<CoreNode> nodes);

    public void updateNode(CoreNode node);

    public void updateNodes(List<CoreNode> nodes);

    public void updateNodes(List<CoreNode> nodes, boolean forceRevalidation);

    public void nodeDeleted(CoreNode deletedNode);

    public void nodesDeleted(List<CoreNode> deletedNodes);

    /**
     * inEventQueue chooses how the observer is called back.
     */
    public void addTreeViewObserver(TreeViewObserver observer, boolean inEventQueue);

    public void removeTreeViewObserver(TreeViewObserver observer);
}
