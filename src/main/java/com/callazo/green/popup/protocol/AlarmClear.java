/*
 * Body-less CLEAR message: only the common type and id preamble goes on the wire, and it never
 * asks for an acknowledgement.
 */
package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Notification that a user has cleared a normal alarm
 */
public class AlarmClear extends AlarmMessage {
    public String getType() {
        return TYPE_CLEAR;
    }

    public boolean requiresAck(int protocolRev) {
        return false;
    }

    void encode(ObjectOutputStream os, int targetRev) throws IOException {
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
    }
}
