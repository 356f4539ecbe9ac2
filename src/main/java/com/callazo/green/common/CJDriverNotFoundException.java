/*
 * CJException for a driver that could not be found; message only.
 */
package com.callazo.green.common;

public class CJDriverNotFoundException extends CJException {
    public CJDriverNotFoundException(String message) {
        super(message);
    }
}
