package com.callazo.green.popup.client;

import com.callazo.green.popup.protocol.AlarmConnectResponse;
import com.callazo.green.popup.protocol.AlarmMessage;
import org.junit.jupiter.api.Test;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The alarm pop-up client's connection to the server's alarm server: with nothing listening on
 * the loopback port, the refused connection is reported to the main window. (Main.executeMain
 * opens that window, waits for it to close and exits the JVM, so the test drives the connection
 * it starts; the window is made without its Swing set-up, which needs a display.)
 */
class ConnectionTest
{
    /** The main window with only its status reporting; the rest of it is not built. */
    static class StatusOnlyFrame extends MainFrame
    {
        BlockingQueue<String> failures;

        @Override
        public void connnectionFailed(String message)
        {
            failures.add(message);
        }
    }

    private static StatusOnlyFrame statusOnlyFrame() throws Exception
    {
        // allocateInstance makes the frame without running any constructor, so MainFrame's Swing
        // set-up, which needs a display, is skipped and every field keeps its default.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        StatusOnlyFrame frame = (StatusOnlyFrame) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, StatusOnlyFrame.class);
        // Set by hand because field initializers did not run; add throws once ten messages are
        // already queued.
        frame.failures = new ArrayBlockingQueue<>(10);
        return frame;
    }

    @Test
    void refusedConnectionIsReported() throws Exception
    {
        int closedPort;
        // Binds a free loopback port and closes it at once, so the port is most likely closed when
        // the client connects.
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            closedPort = probe.getLocalPort();
        }

        StatusOnlyFrame frame = statusOnlyFrame();
        Connection connection = new Connection(frame);
        connection.connect("127.0.0.1", closedPort, "operator");

        // poll waits up to 20 seconds for the report and gives null on time-out, which the next
        // line turns into a failure.
        String message = frame.failures.poll(20, TimeUnit.SECONDS);
        assertNotNull(message, "no failure reported");
        assertTrue(message.startsWith("Cannot connect to \"127.0.0.1\" : "), message);
        assertTrue(message.toLowerCase().contains("refused"), message);
        assertFalse(connection.isConnected());
    }

    /**
     * The server announces an update of 1000 bytes and the connection drops after 10: the client
     * reports a failed update download.
     */
    @Test
    void updateCutShortIsReportedAsFailed() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            StatusOnlyFrame frame = statusOnlyFrame();
            Connection connection = new Connection(frame);
            connection.connect("127.0.0.1", server.getLocalPort(), "operator");
            try (Socket client = server.accept())
            {
                ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
                // This is the server side of the handshake: the protocol revision first, then the
                // client's connect message is read and dropped before the reply.
                out.writeInt(AlarmMessage.CURRENT_PROTOCOL_REV);
                out.flush();
                AlarmMessage.readMessage(new ObjectInputStream(client.getInputStream()), 0);
                out.writeUTF(AlarmMessage.TYPE_CONNECT_RESP);
                out.writeUTF("");
                out.writeInt(AlarmConnectResponse.RESPONSE_UPDATE);
                out.writeInt(0);                  // no salt
                // Announces an update of 1000 bytes, while only 10 follow before the output is
                // shut down.
                out.writeLong(1000);
                out.write(new byte[10]);
                out.flush();
                client.shutdownOutput();

                String message = frame.failures.poll(10, TimeUnit.SECONDS);
                assertNotNull(message, "no failure reported");
                assertTrue(message.startsWith("Error downloading update"), message);
            }
        }
    }
}
