/*
 * Unchecked exception with a message and an optional cause, so callers are not forced to catch it.
 */
package com.callazo.green.addonsupport.alarmmanager;

public class InsufficientViewPrivilegeException extends RuntimeException {
    public InsufficientViewPrivilegeException(String message) {
        super(message);
    }

    public InsufficientViewPrivilegeException(String message, Throwable cause) {
        super(message, cause);
    }

}
