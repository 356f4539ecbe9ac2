/*
 * Before deletion, a node in tree 8 has the links pointing at it removed through the operator
 * handler's shared reference cleanup.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;

public class OperGroupPreDeleteHandler implements PreDeleteHandler
{
    public static final String OPERGROUP_PRE_DELETE_KEY = "opergroup";
    public void preDelete(String handlerKey, CoreNode node, String arg)
    {
        if (node.isInTree(8))
            OperatorPreDeleteHandler.deleteReferencesToOperatorOrGroup(node);
    }

}
