package com.callazo.green.common.pageconversions.graphics;

/**
 * Thrown when a file's extension names no known graphic format.
 */
public class UnsupportedGraphicsTypeException extends CJFatalGraphicsConversionException {

    /**
     * Extends the fatal conversion exception, so handlers for that type catch this too.
     */
    public UnsupportedGraphicsTypeException(String message) {
        super(message);
    }
}
