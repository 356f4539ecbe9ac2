package com.callazo.green.addonsupport.web;

/**
 * Thrown when a link to a location cannot be made.
 */
public class LinkException extends Exception {
    public LinkException(String message) {
        super(message);
    }

    /**
     * The cause is kept so its stack trace is shown with this one.
     */
    public LinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
