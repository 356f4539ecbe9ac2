package com.callazo.green.comm.bacnetsc.api;

/**
 * An interface that manages timeouts in the SC stack. Users can implement this interface to change the default values
 * used by the stack.
 */
public interface SCTimeoutOptions {
    //  Minimum time between reconnect attempts
    int MINIMUM_RECONNECT_TIME = 15;

    // Maximum time between reconnect attempts
    int MAXIMUM_RECONNECT_TIME = 120;

    // Time to wait for initial connection upgrades before dropping
    int CONNECTION_WAIT_TIMEOUT = 10;

    // Time to wait for a disconnect ack before dropping the connection
    int DISCONNECT_WAIT_TIMEOUT = 10;

    // Time to wait for a hub request before dropping the connection
    int INITIATING_HEARTBEAT_TIMEOUT = 300;

    // Time to wait for a hub connection from the core. If no connection is received
    // from either check and if any are older than this time then drop and wait for
    // good connection
    int ACCEPTING_HEARTBEAT_TIMEOUT = 500;

    // Amount of time to try to reconnect to the primary hub
    int PRIMARY_RETRY = 60;

    // Timeout before abandoning socket connection attempt
    int SOCKET_CONNECT_TIMEOUT = 10;

    // time between websocket ping/pong messages
    int WEBSOCKET_PING_PONG = 0;

    // Frequency at which the connection status is checked for connectivity
    int CONNECTION_CHECK_INTERVAL = 120;

    // Amount of time to wait for a hearbeat Ack message before disconnecting.
    int HEARTBEAT_ACK_TIMEOUT = 10;

    /**  Override to specify a different minimum reconnect time  */
    default public int getMinimumReconnectTime() {
        // The two reconnect bounds default to 15 and 120. Overrides should keep the minimum at or
        // below the maximum.
        return MINIMUM_RECONNECT_TIME;
    }

    /**  Override to specify a different maximum reconnect time  */
    default public int getMaximumReconnectTime() {
        return MAXIMUM_RECONNECT_TIME;
    }

    /**  Override to specify a different connection wait time  */
    default public int getConnectionWaitTimeout() {
        return CONNECTION_WAIT_TIMEOUT;
    }

    /**  Override to specify a different disconnect wait time  */
    default public int getDisconnectWaitTimeout() {
        return DISCONNECT_WAIT_TIMEOUT;
    }

    /**  Override to specify a different initiating heartbeat timeout  */
    default public int getInitiatingHeartbeatTimeout() {
        return INITIATING_HEARTBEAT_TIMEOUT;
    }

    /**  Override to specify a different accepting heartbeat timeout  */
    default public int getAcceptingHeartbeatTimeout() {
        // This default of 500 is larger than the initiating timeout of 300.
        return ACCEPTING_HEARTBEAT_TIMEOUT;
    }

    /**  Override to specify a different primary retry time  */
    default public int getPrimaryRetry() {
        return PRIMARY_RETRY;
    }

    /**  Override to specify a different socket connection timeout  */
    default public int getSocketConnectTimeout() {
        return SOCKET_CONNECT_TIMEOUT;
    }

    /**  Override to specify a different ping/pong  */
    default public int getWebsocketPingPong() {
        // The default of 0 turns off websocket ping/pong messages.
        return WEBSOCKET_PING_PONG;
    }

    /**  Override to specify a different connection check interval */
    default public int getConnectionCheckInternal() {
        // The misspelling "Internal" is part of the method name. Overrides must use this exact
        // name, or they silently fall back to the default.
        return CONNECTION_CHECK_INTERVAL;
    }

    /** Override to specify a different heartbeat ack timeout */
    default public int getHeartbeatAckTimeout() {
        // This defaults to 10, the same as the connection wait and disconnect wait timeouts.
        return HEARTBEAT_ACK_TIMEOUT;
    }
}
