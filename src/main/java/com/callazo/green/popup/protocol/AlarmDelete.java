package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Client-generated message sent to the server when a user has acknowledged a normal alarm.
 */
public class AlarmDelete extends AlarmMessage {
    /**
     * No-arg constructor used by createMessage() when decoding.
     */
    protected AlarmDelete() {
    }

    public AlarmDelete(String id) {
        super(id);
    }

    public String getType() {
        return TYPE_DELETE;
    }

    public boolean requiresAck(int protocolRev) {
        return false; // Client Acks messages and doesn't expect acks from the server.
    }

    /**
     * The alarm is named by the ID in the common preamble, so the body is empty.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
    }
}
