package com.callazo.green.addonsupport.access;

/**
 * Thrown when a location, aspect, schedule or other system item cannot be resolved.
 */
public class UnresolvableException extends Exception {
    public UnresolvableException(String message) {
        super(message);
    }

    public UnresolvableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message defaults to cause.toString(), so the wrapped failure's text is still reported.
     */
    public UnresolvableException(Throwable cause) {
        super(cause);
    }
}
