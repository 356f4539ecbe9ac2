/*
 * Invalid-session exception for a user session closed by force; the reason and optional cause go
 * straight to the superclass.
 */
package com.callazo.green.common;

public class CJForcedClosedUserSessionException extends CJInvalidSessionException {
    public CJForcedClosedUserSessionException(String reason) {
        super(reason);
    }

    public CJForcedClosedUserSessionException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
