package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Acknowledges receipt of a message of the given type.
 */
public class MessageAck extends AlarmMessage {
    private String typeOfAckedMessage;

    public MessageAck() {
    }

    /**
     * Holds the type string of the acknowledged message, as given by getType().
     */
    public MessageAck(String typeOfAckedMessage) {
        this.typeOfAckedMessage = typeOfAckedMessage;
    }

    public String getType() {
        return TYPE_MESSAGE_ACK;
    }

    public boolean requiresAck(int protocolRev) {
        return false; // Client Acks messages and doesn't expect acks from the server.
    }

    public String getTypeOfAckedMessage() {
        return typeOfAckedMessage;
    }

    /**
     * typeOfAckedMessage must be non-null, since writeUTF rejects null.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
        os.writeUTF(typeOfAckedMessage);
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
        typeOfAckedMessage = is.readUTF();
    }
}
