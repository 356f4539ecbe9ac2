package com.callazo.green.datatable.engine;

/**
 * Thrown when stored table data has a version this code cannot decode.
 */
public class InvalidVersionTableException extends TableException {
    /**
     * Subtype of TableException, so callers that catch that also catch this.
     */
    public InvalidVersionTableException(String message) {
        super(message);
    }
}
