package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when a current value cannot be obtained from the field.
 */
public class StaleValueException extends Exception {
    public StaleValueException(String message) {
        super(message);
    }

    public StaleValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
