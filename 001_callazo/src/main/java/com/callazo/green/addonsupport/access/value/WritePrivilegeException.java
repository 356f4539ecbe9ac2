package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when the operator lacks the privilege to make a change.
 */
public class WritePrivilegeException extends Exception {
    public WritePrivilegeException(String message) {
        super(message);
    }

    public WritePrivilegeException(String message, Throwable cause) {
        super(message, cause);
    }
}
