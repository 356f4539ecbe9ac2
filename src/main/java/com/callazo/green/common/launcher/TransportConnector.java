package com.callazo.green.common.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens connections from the server to its launcher, which listens on the loopback address at the
 * port handed to the server as "launcher.transport.port".
 */
public class TransportConnector {
    private final int port;

    public TransportConnector(int port) {
        this.port = port;
    }

    public int getPort() { return port; }

    /**
     * Connects only on the loopback address. It throws IOException at once if the launcher is not
     * listening on the port.
     */
    public Transport connect() throws IOException {
        return new Transport(new Socket(InetAddress.getLoopbackAddress(), port));
    }
}
