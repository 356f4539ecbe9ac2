/*
 * Names the comm.restart command. The map constructor also registers the instance as that name's
 * handler; the plain constructor only builds one for sending.
 */
package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * Command: restart field communication; the server answers on a new connection.
 */
public class TransportMessageCommRestart extends TransportMessage {
    public static final String NAME = "comm.restart";

    public TransportMessageCommRestart() {
        super(NAME);
    }

    public TransportMessageCommRestart(Map<String, TransportMessage> handlers) {
        super(NAME, handlers);
    }

    /**
     * Writes "comm.restart:true" or "comm.restart:false", which parseResult(NAME, message) turns
     * back into a Boolean.
     */
    public static void sendResponse(Transport transport, boolean success) throws IOException {
        sendResult(transport, NAME, success);
    }
}
