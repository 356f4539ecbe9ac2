/*
 * Message whose body is one UTF string for the user. It keeps the base ack rule, so an ack is
 * requested from protocol revision two onward.
 */
package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Message carrying a text message to be shown to the user.
 */
public class AlarmUserNotification extends AlarmMessage {

    private String userMessage;

    public String getUserMessage() {
        return userMessage;
    }

    //no-arg constructor for decode
    public AlarmUserNotification() {
    }

    public AlarmUserNotification(String msg) {
        this.userMessage = msg;
    }

    public String getType() {
        return TYPE_USER_NOTIFY;
    }

    /**
     * The body is the message string alone, and decode reads it back in the same form.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
        os.writeUTF(userMessage);
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
        userMessage = is.readUTF();
    }
}
