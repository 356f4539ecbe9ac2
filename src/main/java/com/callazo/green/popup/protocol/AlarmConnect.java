/*
 * Connect message whose body is the client protocol revision, build string and user name, written
 * and read in that order after the common preamble. The sending constructor passes an empty alarm
 * id, which the preamble writes as an empty string.
 */
package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AlarmConnect extends AlarmMessage {
    private String userName;
    private String build;
    private int clientRev;

    /**
     * Used by AlarmMessage.createMessage; the fields stay unset until decode fills them.
     */
    protected AlarmConnect() { // No-arg constructor for decode;
    }

    public AlarmConnect(int useRev, String build, String name) {
        super("");
        this.clientRev = useRev;
        this.build = build;
        this.userName = name;
    }

    public String getType() {
        return TYPE_CONNECT;
    }

    public boolean requiresAck(int protocolRev) {
        return false; // Client sends and doesn't expect ack.
    }

    void encode(ObjectOutputStream os, int targetRev) throws IOException {
        os.writeInt(clientRev);
        os.writeUTF(build);
        os.writeUTF(userName);
    }

    /**
     * Reads the fields in the same order encode writes them; the layout does not depend on
     * targetRev.
     */
    void decode(ObjectInputStream is, int targetRev) throws IOException {
        clientRev = is.readInt();
        build = is.readUTF();
        userName = is.readUTF();

        // this build sends an extra string that has to be skipped
        if (isBad52Release())
            is.readUTF();
    }

    /**
     * Compares against one fixed build string. decode calls this right after reading build, and on
     * a match it reads one extra UTF string so the next message starts at the right place.
     */
    public boolean isBad52Release() {
        return build.equals("5.2.004.20110425");
    }

    public int getClientRev() {
        return clientRev;
    }

    public String getBuild() {
        return build;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return getUserName();
    }
}
