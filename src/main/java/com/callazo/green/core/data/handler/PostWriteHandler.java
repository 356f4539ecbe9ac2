package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Action run after an attribute of a node was written, named in the node's handler attribute
 * (see HandlerManager.firePostWriteHandler).
 */
public interface PostWriteHandler
{
    /**
     * @param handlerKey the key the handler was registered under
     * @param node       the node written
     * @param na         the attribute written
     * @param oldValue   the value before the write
     * @param arg        the text after the key in the handler attribute, or null
     */
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg);
}
