package com.callazo.green.addonsupport.access;

/**
 * Unchecked failure of the system while an aspect or location reads or writes its data.
 */
public class SystemRuntimeException extends RuntimeException {
    /**
     * Unchecked so it can pass through aspect getters that declare no checked exceptions.
     */
    public SystemRuntimeException(String message) {
        super(message);
    }

    public SystemRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SystemRuntimeException(Throwable cause) {
        super(cause);
    }
}
