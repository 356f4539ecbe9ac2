package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when the operator lacks the privilege to make a change.
 */
public class WritePrivilegeException extends InvalidValueException {
    /**
     * It extends InvalidValueException, so a handler catching that also catches privilege
     * failures.
     */
    public WritePrivilegeException(String message) {
        super(message, null);
    }

    public WritePrivilegeException(String message, Throwable cause) {
        super(message, null, cause);
    }
}
