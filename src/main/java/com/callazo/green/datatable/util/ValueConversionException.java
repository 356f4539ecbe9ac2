/*
 * A TableException subtype for failed value conversions, carrying a message and an optional cause.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.datatable.engine.TableException;

public class ValueConversionException extends TableException {
    public ValueConversionException(String message) {
        super(message);
    }

    public ValueConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
