package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;

/**
 * Action run before a node is deleted, named in the node's pre-delete attribute (see
 * HandlerManager.firePreDeleteHandler).
 */
public interface PreDeleteHandler
{
    /**
     * Runs before deletion, so the node can still be read.
     */
    public void preDelete(String handlerKey, CoreNode node, String arg);
}
