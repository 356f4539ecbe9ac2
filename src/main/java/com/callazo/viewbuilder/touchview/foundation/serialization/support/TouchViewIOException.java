/*
 * An unchecked exception for touch view serialization I/O failures that can wrap the underlying
 * cause, so callers do not have to declare it.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

public class TouchViewIOException extends RuntimeException {

    public TouchViewIOException(String message, Exception causedBy) {
        super(message, causedBy);
    }

    public TouchViewIOException(String message) {
        super(message);
    }
}
