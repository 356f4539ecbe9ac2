package com.callazo.green.addonsupport.bacnet;

/**
 * Exception which is thrown if a {@link BACnetConnection} cannot be retrieved
 *
 */
public class ConnectionLookupException extends Exception {
    /**
     * Thrown by BACnet lookups when no connection matches or none can be determined as the
     * default.
     */
    public ConnectionLookupException(String message) {
        super(message);
    }

    public ConnectionLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
