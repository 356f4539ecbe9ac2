package com.callazo.green.core.data;

/**
 * Chooses which nodes of a subtree are copied when a node is cloned (see CoreNodeUtility).
 */
public interface NodeSelector
{
    /**
     * @return true when the node (and its subtree) is to be cloned
     */
    public boolean processThisNode(CoreNode node);
}
