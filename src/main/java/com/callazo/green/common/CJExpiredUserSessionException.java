/*
 * Invalid-session exception for an expired user session, taking only a reason.
 */
package com.callazo.green.common;

public class CJExpiredUserSessionException extends CJInvalidSessionException {
    public CJExpiredUserSessionException(String reason) {
        super(reason);
    }
}
