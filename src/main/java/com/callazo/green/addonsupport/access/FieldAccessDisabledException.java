package com.callazo.green.addonsupport.access;

/**
 * Thrown when data is requested from the field while field access is disabled.
 */
public class FieldAccessDisabledException extends SystemRuntimeException {
    public FieldAccessDisabledException(String message) {
        super(message);
    }

    public FieldAccessDisabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
