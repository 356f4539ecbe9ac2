/*
 * Checked exception carrying a message, with or without an underlying cause, which callers must
 * catch or declare.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

public class InvalidDataLinkException extends Exception {

    public InvalidDataLinkException(String message) {
        super(message);
    }

    public InvalidDataLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
