package com.callazo.green.addonsupport.web.auth;

/**
 * Thrown when a web operator cannot be validated (login failure).
 */
public class ValidationException extends Exception {
    /**
     * These constructors match those of Exception, so subclasses can pass a message, a cause, both
     * or neither.
     */
    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
