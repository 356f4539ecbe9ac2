package com.callazo.green.core.data;

import java.util.List;

/**
 * Chooses the children of a node to show in a tree of core nodes.
 */
public interface CoreNodeFilter
{
    /**
     * @return the children of the node to show (CoreNode)
     */
    public List getFilteredChildren(CoreNode node);

    /**
     * @param extraMBs reference names of microblocks to show besides those the filter shows
     * @return the children of the node to show (CoreNode)
     */
    public List getFilteredChildren(CoreNode node, String[] extraMBs);
}
