package com.googlecode.transloader;

/**
 * Stand-in for the Transloader library's unchecked failure of a wrapping, cloning or invocation.
 */
public class TransloaderException extends RuntimeException {
    public TransloaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
