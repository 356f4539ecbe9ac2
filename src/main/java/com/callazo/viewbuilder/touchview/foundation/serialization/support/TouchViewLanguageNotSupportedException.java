/*
 * An unchecked exception that carries only a message and no cause.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

public class TouchViewLanguageNotSupportedException extends RuntimeException {

    public TouchViewLanguageNotSupportedException(String message) {
        super(message);
    }
}
