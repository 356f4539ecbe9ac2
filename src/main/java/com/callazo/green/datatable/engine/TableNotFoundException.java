package com.callazo.green.datatable.engine;

/**
 * Thrown when no table exists with the requested name or file.
 */
public class TableNotFoundException extends TableException {
    /**
     * Narrower than TableException, so a missing table can be handled apart from other failures.
     */
    public TableNotFoundException(String message) {
        super(message);
    }
}
