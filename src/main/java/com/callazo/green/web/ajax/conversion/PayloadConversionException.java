package com.callazo.green.web.ajax.conversion;

import com.callazo.green.common.CJException;

/**
 * A class for exceptions specific to the payload conversion process.
 */

public class PayloadConversionException extends CJException {
	
    /**
     * Used for failures while turning a payload into its transmitted form.
     */
    public PayloadConversionException(String msg) {
        super(msg);
    }

    public PayloadConversionException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
