package com.callazo.green.core.data;

/**
 * Creates new root nodes given the root data session
 */
public final class RootNodeFactory implements CoreNodeFactory {
    private RootDataSession session;

    public RootNodeFactory(RootDataSession session) {
        this.session = session;
    }

    /*
    * Creates a basenode from nodedata
    */
    public BaseNode createNode(DbNodeData data) {
        // Every node this factory makes is a RootNode bound to the one session given at
        // construction.
        return new RootNode(session, data);
    }
}
