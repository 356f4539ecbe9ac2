package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

/**
 * Thrown when an add-on asks for a wire connection the logic does not allow (same receptacle at
 * both ends, mismatched connection types, too few points).
 */
public class InvalidConnectionException extends RuntimeException {
    /**
     * Unchecked, so code that makes connections does not have to declare it.
     */
    public InvalidConnectionException(String message) {
        super(message);
    }
}
