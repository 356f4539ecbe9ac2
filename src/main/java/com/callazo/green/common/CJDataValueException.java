package com.callazo.green.common;

/**
 * <P>All exceptions dealing with actual values for properties, collection ranges, etc. should be of this Exception type.
 *
 */
public class CJDataValueException extends CJException {
    /**
     * Catching this type also catches the format, range and length subclasses.
     */
    public CJDataValueException(String reason) {
        super(reason);
    }

    public CJDataValueException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
