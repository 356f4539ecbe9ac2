/*
 * Exception whose two constructors simply forward a message, with or without a cause, to
 * CJException.
 */
package com.callazo.green.web.ajax;

import com.callazo.green.common.CJException;

public class MessageBundleInstantiationException extends CJException {
    public MessageBundleInstantiationException(String messge) {
        super(messge);
    }

    public MessageBundleInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
