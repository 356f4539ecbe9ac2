package com.callazo.green.popup.protocol;

/**
 * Sent to the client when it logs in successfully.
 */
public class AlarmLoginSuccess extends AlarmUserNotification {
    //no-arg constructor for decode
    public AlarmLoginSuccess() {
    }

    /**
     * Uses the parent's encoding of the user message; only the type string differs.
     */
    public AlarmLoginSuccess(String userMessage) {
        super(userMessage);
    }

    public String getType() {
        return TYPE_LOGIN_SUCCESS;
    }

    public boolean requiresAck(int protocolRev) {
        return false;
    }
}
