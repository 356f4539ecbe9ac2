/*
 * Wraps a VirtualLocation as a PathNode so that relative path calculations can walk it. getParent
 * climbs the tree one level at a time and switches to a CorePathNode as soon as an ancestor is
 * backed by a core node, so a walk can cross from virtual into core nodes. isSameNode matches by
 * GQL path, while equals compares the wrapped location by reflection.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.node;

import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.core.data.path.CorePathNode;
import com.callazo.green.core.data.path.PathNode;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.LocationInternal;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.Nullable;

/**
 * A node that doesn't exist in the core
 */
public class VirtualPathNode implements PathNode {
    private VirtualLocation virtualLocation;

    public VirtualPathNode(VirtualLocation virtualLocation) {
        this.virtualLocation = virtualLocation;
    }

    @Override
    public String getReferenceName() {
        return virtualLocation.getReferenceName();
    }

    @Override
    public boolean isRootNode() {
        // Root status comes from the location's own hasParent rather than from trying to resolve
        // the parent.
        return !virtualLocation.hasParent();
    }

    @Override
    public PathNode getParent() {
        LocationInternal parentLocation = getParentLocation();
        // A null parent location means the parent could not be resolved, so this node is treated
        // as the top of its path.
        if (parentLocation == null) {
            return null;
        }

        // Core-backed parents are cast to CoreNodeLocationInternal and any other parent to
        // VirtualLocation. This is the same choice PathNodeFactory makes for a LocationInternal.
        if (parentLocation.hasBackingCoreNode()) {
            return new CorePathNode(((CoreNodeLocationInternal)parentLocation).getNode());
        } else {
            return new VirtualPathNode((VirtualLocation)parentLocation);
        }
    }

    @Nullable
    private LocationInternal getParentLocation() {
        try {
            // An UnresolvableException is turned into null so that getParent can check for the
            // root with a single null test.
            return ((LocationInternal) virtualLocation.getParent());
        } catch (UnresolvableException e) {
            return null;
        }
    }

    /**
     * Is the given node the same node in the tree, compared by GQL path
     *
     * @param otherNode   the node to compare to
     * @return true iff the given node is a virtual node with the same GQL path as this node
     */
    @Override
    public boolean isSameNode(PathNode otherNode) {
        // A core path node is never the same node as a virtual one, even at the same position.
        if (!(otherNode instanceof VirtualPathNode)) {
            return false;
        }

        // Two virtual path nodes match by exact string equality of their GQL paths.
        return ((VirtualPathNode) otherNode).virtualLocation.getGQLPath().equals(virtualLocation.getGQLPath());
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
