package com.callazo.green.common.launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One connection between the launcher and the server it monitors. Messages are strings, each
 * sent as one length-prefixed UTF-8 block.
 */
public class Transport {
    /**
     * The socket is kept only so close() can shut it; closing it also closes both streams.
     */
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Transport(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Blocks until the next message arrives; throws EOFException when the peer closed. */
    public String readMessage() throws IOException {
        return in.readUTF();
    }

    /**
     * Synchronized so that a writeUTF and its flush from one thread never interleave with another
     * thread's message. writeUTF throws for a message over 65535 encoded bytes.
     */
    public synchronized void writeMessage(String message) throws IOException {
        out.writeUTF(message);
        out.flush();
    }

    /**
     * Close failures are ignored, so this method can be called during shutdown without a try
     * block.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
