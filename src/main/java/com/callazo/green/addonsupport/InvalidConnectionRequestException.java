package com.callazo.green.addonsupport;

/**
 * Thrown when a request for a system connection is refused, e.g. an operator without
 * remote access or a request that was not authenticated.
 */
public class InvalidConnectionRequestException extends Exception {
    /**
     * Checked, so callers asking for a connection must handle a refusal.
     */
    public InvalidConnectionRequestException(String message) {
        super(message);
    }
}
