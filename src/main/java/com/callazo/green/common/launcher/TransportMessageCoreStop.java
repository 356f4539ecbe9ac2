/*
 * Names the core.stop command. It carries no result, so sending it is the inherited send of its
 * name; the map constructor also registers a handler.
 */
package com.callazo.green.common.launcher;

import java.util.Map;

/**
 * Command: stop the server.
 */
public class TransportMessageCoreStop extends TransportMessage {
    public static final String NAME = "core.stop";

    public TransportMessageCoreStop() {
        super(NAME);
    }

    public TransportMessageCoreStop(Map<String, TransportMessage> handlers) {
        super(NAME, handlers);
    }
}
