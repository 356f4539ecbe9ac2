/*
 * Base of the wire protocol. writeMessage sends a UTF type name, then a UTF alarm id, then the
 * subclass body from encode. readMessage reads the type, gets an empty instance from
 * createMessage, sets its id and calls decode. Both sides must use the same targetRev. Each call
 * locks on its stream, so concurrent callers cannot interleave messages.
 */
package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base class for all messages between server and client.
 */
public abstract class AlarmMessage {

    public static final String TYPE_CONNECT = "CONNECT";
    public static final String TYPE_CONNECT_RESP = "CONNECT_RESP";
    public static final String TYPE_NOTIFICATION = "NOTIFICATION";
    public static final String TYPE_ACK = "ACK";
    public static final String TYPE_DELETE = "DELETE";
    public static final String TYPE_CLEAR = "CLEAR";
    public static final String TYPE_TO_NORMAL = "TONORMAL";
    public static final String TYPE_USER_NOTIFY = "USERNOTIFY";
    public static final String TYPE_CHECK_ALIVE = "CHECK_ALIVE";
    public static final String TYPE_MESSAGE_ACK = "MESSAGE_ACK";
    public static final String TYPE_LOGIN_SUCCESS = "LOGIN_SUCCESS";

    /**
     * Protocol revisions run from OLDEST_PROTOCOL_REV to CURRENT_PROTOCOL_REV, and encode and
     * decode branch on them.
     */
    public static final int PROTOCOL_REV_ONE = 1;
    public static final int PROTOCOL_REV_TWO = 2;
    public static final int PROTOCOL_REV_THREE = 3;

    public static final int OLDEST_PROTOCOL_REV = PROTOCOL_REV_ONE;
    public static final int CURRENT_PROTOCOL_REV = PROTOCOL_REV_THREE;

    private String alarmId;

    protected AlarmMessage() { //no-arg constructor for decode
        alarmId = null;
    }

    protected AlarmMessage(String id) {
        alarmId = id;
    }

    /**
     * By default an ack is requested from revision two onward; subclasses that never want one
     * override this to return false.
     */
    public boolean requiresAck(int protocolRev) {
        return protocolRev >= PROTOCOL_REV_TWO; //must return false for PROTOCOL_REV_ONE
    }

    public abstract String getType();

    public String getAlarmId() {
        return alarmId;
    }

    abstract void encode(ObjectOutputStream os, int targetRev) throws IOException;

    abstract void decode(ObjectInputStream is, int targetRev) throws IOException;

    public static void writeMessage(ObjectOutputStream os, AlarmMessage msg, int targetRev) throws IOException {
        synchronized (os) {
            os.writeUTF(msg.getType()); // Common preamble -- message type
            // A null id is sent as an empty string, so after reading it comes back as "" rather
            // than null.
            String idToWrite = msg.alarmId == null ? "" : msg.alarmId;
            os.writeUTF(idToWrite); // Common preamble -- alarm ID

            msg.encode(os, targetRev);

            // Flushing after each message sends it at once instead of leaving it in the stream's
            // buffer.
            os.flush();
        }
    }

    public static AlarmMessage readMessage(ObjectInputStream is, int targetRev) throws IOException {
        synchronized (is) {

            // Common preamble to all messages.

            String type = is.readUTF(); // Common preamble -- message type
            AlarmMessage msg = createMessage(type);
            // The id is read after createMessage, so an unknown type throws before the id is
            // consumed.
            msg.alarmId = is.readUTF(); // Common preamble -- alarm ID

            msg.decode(is, targetRev);

            return msg;
        }
    }

    /**
     * Maps each type name to a fresh instance built with its no-argument constructor. An unknown
     * name throws IOException with the stream already past the type string.
     */
    private static AlarmMessage createMessage(String type) throws IOException {
        if (type.equals(TYPE_NOTIFICATION))
            return new AlarmNotification();
        else if (type.equals(TYPE_DELETE))
            return new AlarmDelete();
        else if (type.equals(TYPE_ACK))
            return new AlarmAck();
        else if (type.equals(TYPE_CONNECT))
            return new AlarmConnect();
        else if (type.equals(TYPE_CONNECT_RESP))
            return new AlarmConnectResponse();
        else if (type.equals(TYPE_CLEAR))
            return new AlarmClear();
        else if (type.equals(TYPE_TO_NORMAL))
            return new AlarmToNormal();
        else if (type.equals(TYPE_USER_NOTIFY))
            return new AlarmUserNotification();
        else if (type.equals(TYPE_CHECK_ALIVE))
            return new CheckAlive();
        else if (type.equals(TYPE_MESSAGE_ACK))
            return new MessageAck();
        else if (type.equals(TYPE_LOGIN_SUCCESS))
            return new AlarmLoginSuccess();
        else
            throw new IOException("Unknown message type \"" + type + "\"");
    }

    public String toString() {
        return getType() + ": " + alarmId;
    }
}
