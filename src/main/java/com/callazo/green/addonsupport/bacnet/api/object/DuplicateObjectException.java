package com.callazo.green.addonsupport.bacnet.api.object;

/**
 * Thrown when an object cannot be added to a server, or renamed or renumbered, because another object there already has that identifier or name.
 */
public class DuplicateObjectException extends Exception {

    /**
     * Checked, unlike MissingObjectException, so callers must handle a clash of identifier or
     * name.
     */
    public DuplicateObjectException(String message) {
        super(message);
    }

    public DuplicateObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
