package com.callazo.green.addonsupport.access;

/**
 * Thrown when a location does not have the requested aspect.
 */
public class NoSuchAspectException extends Exception {
    public NoSuchAspectException(String message) {
        super(message);
    }

    public NoSuchAspectException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message comes from cause.toString(), as Exception(Throwable) does.
     */
    public NoSuchAspectException(Throwable cause) {
        super(cause);
    }
}
