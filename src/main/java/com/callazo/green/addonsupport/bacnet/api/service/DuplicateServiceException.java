package com.callazo.green.addonsupport.bacnet.api.service;

/**
 * Thrown when a service executor is registered for a service number (or NPDU message type) that already has one.
 */
public class DuplicateServiceException extends Exception {

    /**
     * Checked, so registration code must handle a service number that is already taken.
     */
    public DuplicateServiceException(String message) {
        super(message);
    }

    public DuplicateServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
