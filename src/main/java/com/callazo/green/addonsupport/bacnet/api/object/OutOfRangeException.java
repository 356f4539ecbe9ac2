package com.callazo.green.addonsupport.bacnet.api.object;

/**
 * Thrown when a new value for an object property is outside what the property allows, e.g. an empty or too long object name or an identifier of another object type.
 */
public class OutOfRangeException extends Exception {

    /**
     * Checked, so every caller setting an object property must handle a rejected value.
     */
    public OutOfRangeException(String message) {
        super(message);
    }

    public OutOfRangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
