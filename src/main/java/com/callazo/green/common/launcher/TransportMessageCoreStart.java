/*
 * Names the core.start notice, and registers an instance as its handler when a map is given.
 */
package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * Notice that the server has started.
 */
public class TransportMessageCoreStart extends TransportMessage {
    public static final String NAME = "core.start";

    public TransportMessageCoreStart() {
        super(NAME);
    }

    public TransportMessageCoreStart(Map<String, TransportMessage> handlers) {
        super(NAME, handlers);
    }

    /**
     * Sends the bare name with no ":" suffix, so parseResult(NAME, message) gives null for this
     * message.
     */
    public static void sendStarted(Transport transport) throws IOException {
        transport.writeMessage(NAME);
    }
}
