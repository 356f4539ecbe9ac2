package com.callazo.green.addonsupport.bacnet.api.connection;

/**
 * Thrown when a BACnet server cannot connect its network connection, or is used while not connected.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
