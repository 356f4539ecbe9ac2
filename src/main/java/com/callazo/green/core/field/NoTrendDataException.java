package com.callazo.green.core.field;

import com.callazo.green.common.CJException;

/**
 *  Exception class thrown when trend data does not exist.
 *
 */
public class NoTrendDataException extends CJException {
    /**
     * Carries only a message; there is no constructor that takes a cause.
     */
    public NoTrendDataException(final String msg) {
        super(msg);
    }

}
