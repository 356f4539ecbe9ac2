/*
 * Signals an unsupported device as a CJException, built from a reason and optionally an underlying
 * cause.
 */
package com.callazo.green.common;

public class CJDeviceNotSupportedException extends CJException {
    public CJDeviceNotSupportedException(String reason) {
        super(reason);
    }

    public CJDeviceNotSupportedException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
