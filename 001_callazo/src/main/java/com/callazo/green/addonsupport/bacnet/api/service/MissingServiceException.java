package com.callazo.green.addonsupport.bacnet.api.service;

/**
 * Thrown when no service executor is registered for the requested service number or class.
 */
public class MissingServiceException extends Exception {

    public MissingServiceException(String message) {
        super(message);
    }

    public MissingServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
