/*
 * Exception that hands its message, and optionally a cause, straight to the matching CJException
 * constructor.
 */
package com.callazo.green.web.ajax;

import com.callazo.green.common.CJException;

public class MessagePayloadInsertBodyException extends CJException {
    public MessagePayloadInsertBodyException(String messge) {
        super(messge);
    }

    public MessagePayloadInsertBodyException(String message, Throwable cause) {
        super(message, cause);
    }
}
