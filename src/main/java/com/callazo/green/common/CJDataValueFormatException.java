/*
 * Signals a badly formatted data value as a CJDataValueException, built from a reason and
 * optionally a cause.
 */
package com.callazo.green.common;

public class CJDataValueFormatException extends CJDataValueException {
    public CJDataValueFormatException(String reason) {
        super(reason);
    }

    public CJDataValueFormatException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
