/*
 * Declares queries over a node tree: its root, per-node access and privilege checks, and which ids
 * are event root locations.
 */
package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface AccessDeterminer {
    public abstract CoreNode getRoot();

    public abstract boolean isNodeAccessible(CoreNode node);

    public abstract boolean isNodePrivileged(CoreNode node);

    public abstract boolean isEventRootLocation(Long dbid);
    
    List<Long> getEventRootLocations();


}
