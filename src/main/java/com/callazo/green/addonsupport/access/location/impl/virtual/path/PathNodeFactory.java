package com.callazo.green.addonsupport.access.location.impl.virtual.path;

import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.node.VirtualNode;
import com.callazo.green.addonsupport.access.location.impl.virtual.node.VirtualPathNode;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.impl.NodeImpl;
import com.callazo.green.core.data.path.CorePathNode;
import com.callazo.green.core.data.path.PathNode;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.LocationInternal;

/**
 * Converts the impl location to a PathNode suitable for navigating between two PathNodes.
 * <p/>
 * The location may be from the core itself ({@link NodeImpl}) or be a virtual location
 * (which are not core nodes, so use a different PathNode class).
 */
public class PathNodeFactory {

    /**
     * Null gives null; a location without a backing core node must be a VirtualLocation or the
     * cast fails.
     */
    public PathNode create(LocationInternal locationInternal) {
        if (locationInternal == null) {
            return null;
        }
        if (locationInternal.hasBackingCoreNode()) {
            return new CorePathNode(((CoreNodeLocationInternal) locationInternal).getNode());
        } else {
            return new VirtualPathNode((VirtualLocation) locationInternal);
        }
    }

    /**
     * Only core nodes and virtual nodes are supported; any other Node type throws a
     * RuntimeException.
     */
    public PathNode create(Node node) {
        if (node == null) {
            return null;
        }

        // Core nodes are checked first; a null node gives null rather than an exception.
        if (node instanceof NodeImpl) {
            return new CorePathNode(((NodeImpl) node).getNode());
        } else if (node instanceof VirtualNode) {
            return new VirtualPathNode(((VirtualNode)node).getVirtualLocation());
        } else {
            throw new RuntimeException("Unknown node type: " + node.getClass());
        }
    }
}
