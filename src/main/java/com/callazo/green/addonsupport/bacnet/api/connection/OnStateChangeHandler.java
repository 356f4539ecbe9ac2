package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.comm.connection.ConnectionBase;

/**
 * Allows a subscriber to be informed of a change in state in a connection.
 */
@Deprecated
public interface OnStateChangeHandler {
    /**
     * Receives the connection's new state after each change.
     */
    public void onStateChange(ConnectionBase.State newState);
}
