package com.callazo.green.addonsupport.access;

/**
 * Thrown when an operator cannot be resolved (unknown name or database id).
 */
public class MissingOperatorException extends Exception {
    /**
     * Keeps the message only; use the other constructor when an underlying failure should stay
     * attached.
     */
    public MissingOperatorException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public MissingOperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
