package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * User informed of critical alarm
 */
public class AlarmAck extends AlarmMessage {
    /**
     * No-arg constructor used by createMessage() when decoding.
     */
    protected AlarmAck() {
    }

    public AlarmAck(String id) {
        super(id);
    }

    public String getType() {
        return TYPE_ACK;
    }

    public boolean requiresAck(int protocolRev) {
        return false; // Client Acks messages and doesn't expect acks from the server.
    }

    /**
     * The acknowledged alarm is named by the ID in the common preamble, so nothing is written or
     * read here.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
    }
}
