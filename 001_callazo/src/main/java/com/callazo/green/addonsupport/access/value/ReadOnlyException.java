package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when a value that cannot be written is written.
 */
public class ReadOnlyException extends Exception {
    public ReadOnlyException(String message) {
        super(message);
    }

    public ReadOnlyException(String message, Throwable cause) {
        super(message, cause);
    }
}
