package com.callazo.green.addonsupport.access;

/**
 * Thrown when the system (its database or a service it depends on) fails while an action
 * runs or a connection is made.
 */
public class SystemException extends Exception {
    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message defaults to cause.toString(), so the wrapped failure's text stays visible.
     */
    public SystemException(Throwable cause) {
        super(cause);
    }
}
