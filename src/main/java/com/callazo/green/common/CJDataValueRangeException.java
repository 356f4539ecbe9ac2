/*
 * Range-error subtype of CJDataValueException, built only from a reason message.
 */
package com.callazo.green.common;

public class CJDataValueRangeException extends CJDataValueException {
    public CJDataValueRangeException(String reason) {
        super(reason);
    }
}
