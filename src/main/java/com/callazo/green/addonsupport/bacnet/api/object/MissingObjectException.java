package com.callazo.green.addonsupport.bacnet.api.object;

/**
 * Thrown by getExpectedObject when a server holds no object with the requested identifier or
 * name. Unchecked: callers use getExpectedObject when they know the object is there.
 */
public class MissingObjectException extends RuntimeException {

    /**
     * It extends RuntimeException, so it passes through methods without throws clauses up to the
     * caller.
     */
    public MissingObjectException(String message) {
        super(message);
    }

    public MissingObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
