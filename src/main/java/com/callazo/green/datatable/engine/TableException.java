package com.callazo.green.datatable.engine;

/**
 * Thrown when a data table cannot be built, read, written or found.
 */
public class TableException extends Exception {
    public TableException(String message) {
        super(message);
    }

    public TableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the cause's toString, or null when the cause is null.
     */
    public TableException(Throwable cause) {
        super(cause);
    }
}
