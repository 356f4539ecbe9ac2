package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;

/**
 * Action run when a node is added to, or about to be removed from, a tree (see
 * HandlerManager.fireTreeChangeHandler).
 */
public interface TreeChangeHandler
{
    /**
     * Called both on add and on removal; the arguments alone do not say which.
     */
    public void handleChange(String handlerKey, CoreNode node, String arg);
}
