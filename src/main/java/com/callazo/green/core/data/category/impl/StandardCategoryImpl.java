/*
 * Category identified by a single int code; both listing its node types and testing membership are
 * delegated to NodeType's static lookups with that code.
 */
package com.callazo.green.core.data.category.impl;

import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.category.Category;

public class StandardCategoryImpl implements Category {
    private int category;

    public StandardCategoryImpl(int category) {
        this.category = category;
    }

    public short[] getNodeTypes() {
        return NodeType.getNodeTypes(category);
    }

    public boolean contains(short nodeType) {
        return NodeType.isInCategory(nodeType, category);
    }
}
