package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when a value that cannot be written is written.
 */
public class ReadOnlyException extends InvalidValueException {
    /**
     * Carries no validation errors, so getErrors returns an empty list.
     */
    public ReadOnlyException(String message) {
        super(message, null);
    }

    public ReadOnlyException(String message, Throwable cause) {
        super(message, null, cause);
    }
}
