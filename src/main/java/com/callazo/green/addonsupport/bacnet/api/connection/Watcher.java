/*
 * Packet capture hook that is started, given each packet with its direction, then stopped.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.io.IOException;

public interface Watcher {
    void startWatcher() throws IOException;

    void stopWatcher();

    void watchPacket(byte[] data, int direction);
}
