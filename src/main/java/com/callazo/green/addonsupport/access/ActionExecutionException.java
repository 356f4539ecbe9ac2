package com.callazo.green.addonsupport.access;

/**
 * Wraps an exception thrown by the code of a read or write action run through a
 * {@link SystemConnection}.
 */
public class ActionExecutionException extends Exception {
    public ActionExecutionException(String message) {
        super(message);
    }

    /**
     * Use this form to keep the exception thrown by the action code as the cause.
     */
    public ActionExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActionExecutionException(Throwable cause) {
        super(cause);
    }
}
