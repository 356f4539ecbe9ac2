/*
 * Checked exception for failed add-on database work, with the four usual Exception constructor
 * forms; UpdateTask.execute declares it.
 */
package com.callazo.green.addonsupport.xdatabase;

/**
 * Thrown when an add-on database operation fails.
 */
public class DatabaseException extends Exception {
    public DatabaseException() {
    }

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
