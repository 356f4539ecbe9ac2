package com.callazo.green.core.data;

/**
 * Receives the nodes chosen by a FilteredCollectionTreeWalker.
 */
public interface CoreNodeCollector
{
    /**
     * May throw CoreNotFoundException when the node cannot be read while it is collected.
     */
    public void addNode(CoreNode node) throws CoreNotFoundException;
}
