package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The render server's line protocol, one request per connection, through the server's own
 * socket wrapper and dispatcher on a loopback ephemeral port; the server's own start stops at the
 * licence check (installing and rendering behind it: EquipmentBuilderLibraryTest).
 */
class EquipmentBuilderServerTest
{
    /**
     * Static because the BeforeAll method needs it before any instance exists.
     */
    @TempDir
    static Path base;
    private static CJDirectory previous;

    @BeforeAll
    static void useTemporaryInstallation()
    {
        // The installation directories are JVM-wide, so the previous ones are restored after all
        // tests.
        previous = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
    }

    @AfterAll
    static void restoreInstallation()
    {
        CJProductDirectories.init(previous);
    }

    @Test
    void serverStopsAtLicenceCheck()
    {
        // Without a signed licence the server builds no SAL connection and never opens a socket.
        try
        {
            // The constructor itself throws, so no port is ever bound.
            assertThrows(Exception.class, EquipmentBuilderServer::new);
        }
        finally
        {
            // The server's product start points the installation at the working directory.
            CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        }
    }

    @Test
    void connectPingStopAndUnknownVerb() throws Exception
    {
        // The test plays the listener itself, so the dispatcher runs without the licence the
        // server's start requires.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            String[] ping = exchange(server, "PING");
            assertEquals("READY", ping[0]);
            assertEquals("READY", ping[1]);
            String[] unknown = exchange(server, "HELLO");
            assertEquals("READY", unknown[0]);
            // A null line is end of stream.
            assertNull(unknown[1], "an unknown verb is answered by closing the connection");
            // An unknown verb closes only that client and leaves the listener open.
            assertFalse(server.isClosed());
            // STOP comes last because it closes the listening socket the dispatcher was given, and
            // no further exchange could connect.
            assertEquals("BYE", exchange(server, "STOP")[1]);
            assertTrue(server.isClosed(), "STOP closes the listening socket");
        }
    }

    /** Sends CONNECT, the verb and any further lines; returns the answer lines until the server closes. */
    private static String[] exchange(ServerSocket server, String verb, String... more) throws Exception
    {
        // The client connects before accept is called; the connection waits in the backlog until
        // accepted.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()))
        {
            // A missing answer fails after five seconds instead of hanging.
            client.setSoTimeout(5000);
            Socket accepted = server.accept();
            Thread thread = new Thread(new EquipmentBuilderDispatcher(new EquipmentBuilderSocket(accepted, new EBServerLogger()), server, null, null, new EBServerLogger()));
            thread.setDaemon(true);
            thread.start();
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("CONNECT");
            String first = in.readLine();
            out.println(verb);
            List<String> answers = new ArrayList<>(List.of(first));
            String line = in.readLine();
            answers.add(line);
            for (String extra : more)
            {
                out.println(extra);
                while ((line = in.readLine()) != null)
                    answers.add(line);
            }
            // Waits for the dispatcher to finish before the next exchange accepts on the same
            // socket.
            thread.join(5000);
            return answers.toArray(new String[0]);
        }
    }
}
