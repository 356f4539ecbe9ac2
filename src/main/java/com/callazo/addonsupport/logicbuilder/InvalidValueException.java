package com.callazo.addonsupport.logicbuilder;

/**
 * Thrown when an add-on tries to set a name or property value that the logic refuses. The
 * message says why the value was refused.
 */
public class InvalidValueException extends Exception {
    public InvalidValueException(String message) {
        super(message);
    }

    /**
     * Use this form when the refusal comes from another exception, so that exception is kept as
     * the cause.
     */
    public InvalidValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
