/*
 * Exception that forwards a message, with or without a cause, unchanged to the CJException
 * constructors.
 */
package com.callazo.green.web.ajax;

import com.callazo.green.common.CJException;

public class MessageRealmCreationException extends CJException {

    public MessageRealmCreationException(String message) {
        super(message);
    }

    public MessageRealmCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
