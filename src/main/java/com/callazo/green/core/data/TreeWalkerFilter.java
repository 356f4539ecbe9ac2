package com.callazo.green.core.data;

import java.util.List;

/**
 * Chooses, for a FilteredCollectionTreeWalker, which nodes are collected and which children are
 * walked.
 */
public interface TreeWalkerFilter
{
    /**
     * @return true when the node is to be given to the collector
     */
    public boolean shouldProcessNode(CoreNode node);

    /**
     * @return the children of the node to walk (CoreNode)
     */
    public List getFilteredChildren(CoreNode node);
}
