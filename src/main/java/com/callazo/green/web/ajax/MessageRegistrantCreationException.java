/*
 * Exception whose two constructors just pass a message, and optionally a cause, on to CJException.
 */
package com.callazo.green.web.ajax;

import com.callazo.green.common.CJException;

public class MessageRegistrantCreationException extends CJException {
    public MessageRegistrantCreationException(String message) {
        super(message);
    }

    public MessageRegistrantCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
