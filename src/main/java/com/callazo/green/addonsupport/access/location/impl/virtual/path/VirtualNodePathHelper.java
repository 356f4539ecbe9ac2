/*
 * Uses PathNodeFactory to turn locations and nodes into PathNodes. VirtualNode uses
 * createRelativePathHelper for the target location and createNode for the origin node.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.path;

import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.core.data.path.PathNode;
import com.callazo.green.core.data.path.RelativePathHelper;

/**
 * Helper creating {@link VirtualLocation} paths
 */
public class VirtualNodePathHelper {
    private PathNodeFactory pathNodeFactory;

    public VirtualNodePathHelper(PathNodeFactory pathNodeFactory) {
        this.pathNodeFactory = pathNodeFactory;
    }

    /**
     * Each call builds a new RelativePathHelper anchored at the given location.
     */
    public RelativePathHelper createRelativePathHelper(VirtualLocation virtualLocation) {
        return new RelativePathHelper(pathNodeFactory.create(virtualLocation));
    }

    /**
     * A null node gives null, and any type other than NodeImpl or VirtualNode makes the factory
     * throw a RuntimeException.
     */
    public PathNode createNode(Node node) {
        return pathNodeFactory.create(node);
    }

}
