package com.callazo.green.config.controller;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * One node shown in a tree view. It wraps the CoreNode it shows; the target node differs from it
 * only for nodes that stand in for another node (links, references).
 */
public interface TreeViewNode
{
    public CoreNode getCoreNode();

    /**
     * Use this for what the node stands for. Drag operations receive both a node and its target.
     */
    public CoreNode getTargetCoreNode();

    public List<TreeViewNode> getChildren();

    public boolean hasChildren();

    public TreeViewNode getParentTreeViewNode();

    public TreeViewNode getPreviousTreeNiewNodeSibling();

    public TreeViewNode getNextTreeNiewNodeSibling();
}
