/*
 * Exception that only passes its message, and optionally a cause, unchanged to the CJException
 * constructors.
 */
package com.callazo.green.web.ajax;

import com.callazo.green.common.CJException;

public class MessageBundleAddEnvelopeException extends CJException {
    public MessageBundleAddEnvelopeException(String messge) {
        super(messge);
    }

    public MessageBundleAddEnvelopeException(String message, Throwable cause) {
        super(message, cause);
    }
}
