/*
 * Payload bean with the fixed message type TreeReq that splits incoming children into tree nodes
 * and tree errors.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

import java.util.ArrayList;
import java.util.List;

public class Tree implements MessagePayloadableInterface {
    List treeNodes = new ArrayList();
    List errors = new ArrayList();

    public List getErrors() {
        return errors;
    }

    public List getTreeNodes() {
        return treeNodes;
    }

    /**
     * Sorts each child by its runtime type; other objects and nulls are dropped, and repeated
     * calls append to both lists instead of replacing them.
     */
    public void setChildren(List children) {
        for (Object o : children) {
            if (o instanceof TreeNode) {
                treeNodes.add(o);
            } else if (o instanceof TreeError) {
                errors.add(o);
            }
        }
    }

    public String getMessageTypeId() {
        return "TreeReq";
    }

    public void setMessageTypeId(String id) {
    }
}
