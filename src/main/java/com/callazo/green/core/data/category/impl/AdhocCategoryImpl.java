/*
 * Category defined by an explicit list of node types. The array is cloned both on construction and
 * on return, so outside code cannot change it, and contains does a linear scan.
 */
package com.callazo.green.core.data.category.impl;

import com.callazo.green.core.data.category.Category;

public class AdhocCategoryImpl implements Category {
    private short[] nodeTypes;

    public AdhocCategoryImpl(short ... nodeTypes) {
        this.nodeTypes = nodeTypes.clone();
    }

    public short[] getNodeTypes() {
        return nodeTypes.clone();
    }

    public boolean contains(short nodeType) {
        for (short type : nodeTypes) {
            if (type == nodeType)
                return true;
        }
        return false;
    }
}
