package com.callazo.green.core.comm.connection;

/**
 * This exception should be thrown when an presumably unrecoverable error
 * occurs on any connection.  Typical examples is no connection point, connection
 * initialization, pre-check for connection requirements or any condition
 * that will cause the connection to never connect.  Once this is thrown the
 * connection should be placed in the STOPPED state.
 */
public class ConnectionInitializationException extends ConnectionException {
    /**
     * connect moves the connection to STOPPED and shuts down services when this is thrown from
     * doConnect, and start rethrows it rather than swallowing it.
     */
    public ConnectionInitializationException(String msg) {
        super(msg);
    }

    public ConnectionInitializationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ConnectionInitializationException(int errorNumber, String msg) {
        super(errorNumber, msg);
    }
}
