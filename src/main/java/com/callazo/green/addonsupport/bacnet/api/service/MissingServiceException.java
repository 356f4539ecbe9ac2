package com.callazo.green.addonsupport.bacnet.api.service;

/**
 * Thrown by getExpectedService when no service executor is registered for the requested service
 * number or class. Unchecked: callers use getExpectedService when they know the service is there.
 */
public class MissingServiceException extends RuntimeException {

    /**
     * A RuntimeException, so callers of getExpectedService need neither a try block nor a throws
     * clause.
     */
    public MissingServiceException(String message) {
        super(message);
    }

    public MissingServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
