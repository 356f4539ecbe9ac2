package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * A command or notice exchanged between the launcher and the server. Each kind is known by its
 * name; a handler registers itself under that name when built with a handler map.
 */
public abstract class TransportMessage {
    private final String name;

    protected TransportMessage(String name) {
        this.name = name;
    }

    protected TransportMessage(String name, Map<String, TransportMessage> handlers) {
        this(name);
        // Registers this instance under its name. A later message built with the same name
        // replaces the earlier entry in the map.
        handlers.put(name, this);
    }

    public String getName() { return name; }

    /** Sends this command. */
    public void send(Transport transport) throws IOException {
        transport.writeMessage(name);
    }

    /** Sends the outcome of a command: "&lt;name&gt;:true" or "&lt;name&gt;:false". */
    protected static void sendResult(Transport transport, String name, boolean success) throws IOException {
        transport.writeMessage(name + ":" + success);
    }

    /**
     * Reads the outcome of the named command from a message, null if the message is not one.
     */
    public static Boolean parseResult(String name, String message) {
        // The colon is part of the prefix, so "comm.restart" does not match "comm.restartx:true".
        if (message == null || !message.startsWith(name + ":"))
            return null;
        // Only "true", in any case, gives TRUE. For example "comm.restart:yes" gives FALSE, not
        // null.
        return Boolean.valueOf(message.substring(name.length() + 1));
    }
}
