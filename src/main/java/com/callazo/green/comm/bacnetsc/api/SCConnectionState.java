package com.callazo.green.comm.bacnetsc.api;

public enum SCConnectionState {
    // Overall state of the SC connections
    IDLE, // Nothing happening
    AWAITING_WEBSOCKET, // Looking for a Hub
    /**
     * A hub has been reached, but the SC link is still being negotiated.
     */
    AWAITING_ACCEPT, // Current hub has been established and the SC link is being negotiated
    CONNECTED_PRIMARY, // We are connected to the primary hub
    DISCONNECTING, // we are in the middle of a failover so connections are being dropped
    FATAL, // Fatal error occurred
    /**
     * This is the only state used while the session runs over the failover hub.
     */
    CONNECTED_FAILOVER // The primary hub is unreachable so we are connected to the failover hub
}
