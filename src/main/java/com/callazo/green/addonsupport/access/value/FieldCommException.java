/*
 * Checked exception that carries a message and, with the first constructor, an underlying cause.
 */
package com.callazo.green.addonsupport.access.value;

public class FieldCommException extends Exception {
    public FieldCommException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldCommException(String message) {
        super(message);
    }
}
