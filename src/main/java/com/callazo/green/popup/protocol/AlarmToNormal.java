package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Server-generated message informing the client that an alarm has transitioned to normal.
 */
public class AlarmToNormal extends AlarmMessage {
    protected AlarmToNormal() { // no arg constructor for createMessage()
    }

    public AlarmToNormal(String id) {
        super(id);
    }

    public String getType() {
        return TYPE_TO_NORMAL;
    }

    /**
     * Never acknowledged, at any protocol revision.
     */
    public boolean requiresAck(int protocolRev) {
        return false;
    }

    /**
     * The alarm is named by the ID in the common preamble, so the body is empty.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
    }
}
