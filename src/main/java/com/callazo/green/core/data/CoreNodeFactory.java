package com.callazo.green.core.data;

/**
 * Makes the node object of a data session for node data read from the database (see
 * CoreDataSession.getNodeFactory).
 */
public interface CoreNodeFactory
{
    /**
     * Returns a BaseNode, not just a CoreNode, for the given node data.
     */
    public BaseNode createNode(DbNodeData data);
}
