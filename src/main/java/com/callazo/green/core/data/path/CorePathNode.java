/*
 * Adapts a CoreNode to the PathNode view so path-building code can climb its parent chain. Node
 * identity for path checks compares database ids, while equals and hashCode reflect over the
 * wrapped coreNode field, so two adapters are equal exactly when their wrapped nodes are equal.
 */
package com.callazo.green.core.data.path;

import com.callazo.green.core.data.CoreNode;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CorePathNode implements PathNode {
    private CoreNode coreNode;

    public CorePathNode(CoreNode coreNode) {
        this.coreNode = coreNode;
    }

    /**
     * Returns false for null or any other PathNode type, and otherwise matches on getDbid alone,
     * so two distinct wrappers of one stored node count as the same.
     */
    public boolean isSameNode(PathNode otherNode) {
        if (!(otherNode instanceof CorePathNode))
            return false;
        return (((CorePathNode) otherNode).coreNode.getDbid() == coreNode.getDbid());
    }

    public String getReferenceName() {
        return coreNode.getReferenceName();
    }

    public boolean isRootNode() {
        return coreNode.isRootNode();
    }

    /**
     * Builds a new wrapper on each call, so compare parents with isSameNode rather than ==; a
     * missing parent gives null.
     */
    public PathNode getParent() {
        CoreNode parent = coreNode.getParent();
        if (parent == null)
            return null;
        return new CorePathNode(parent);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
