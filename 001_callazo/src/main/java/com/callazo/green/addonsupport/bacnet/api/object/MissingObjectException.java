package com.callazo.green.addonsupport.bacnet.api.object;

/**
 * Thrown when a server holds no object with the requested identifier or name.
 */
public class MissingObjectException extends Exception {

    public MissingObjectException(String message) {
        super(message);
    }

    public MissingObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
