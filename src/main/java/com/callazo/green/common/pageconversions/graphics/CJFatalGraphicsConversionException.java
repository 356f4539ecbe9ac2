/*
 * Checked exception for a graphics conversion failure, with a default message or a caller-supplied
 * reason and cause; FpJspToCjvConverter wraps parse errors and a missing source file in it.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;

public class CJFatalGraphicsConversionException extends CJException {

    public CJFatalGraphicsConversionException() {
        super("Fatal Graphics Conversion error");
    }

    public CJFatalGraphicsConversionException(String msg) {
        super(msg);
    }

    public CJFatalGraphicsConversionException(String reason, Throwable cause) {
        super(reason, cause);
    }

}
