/*
 * Minimal tree-node view that RelativePathHelper climbs to build slash-separated paths.
 */
package com.callazo.green.core.data.path;

public interface PathNode {
    boolean isSameNode(PathNode otherNode);

    String getReferenceName();

    boolean isRootNode();

    PathNode getParent();
}
