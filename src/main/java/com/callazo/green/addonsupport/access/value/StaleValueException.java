package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when a current value cannot be obtained from the field.
 */
public class StaleValueException extends InvalidValueException {
    /**
     * Carries no validation errors, so getErrors on this InvalidValueException returns an empty
     * list.
     */
    public StaleValueException(String message) {
        super(message, null);
    }

    public StaleValueException(String message, Throwable cause) {
        super(message, null, cause);
    }
}
