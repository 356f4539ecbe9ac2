/*
 * Checked exception that carries only the message passed to its constructor.
 */
package com.callazo.green.builder.foundation.serialization;

public class InvalidViewException extends Exception {
    public InvalidViewException(String s) {
        super(s);
    }
}
