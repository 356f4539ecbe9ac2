/*
 * Starts the Telnet shell in-process with a developer licence and a free port set as telnet.port,
 * then logs in over a socket as an operator created for the test and runs a command. The BeforeAll
 * method prepares, in order, the licence, the port, the test system, the authentication
 * properties, the operator and its password. The AfterAll method deletes the copied properties
 * file and leaves the test system. The test drives the login dialogue by reading up to each prompt
 * with readUntil before writing the next line.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Telnet shell behind the licence check with a developer licence: it listens on the port of
 * telnet.port, and an operator logs in and runs a command.
 */
class TelnetdTest
{
    /**
     * Chosen once in system and used by the test to connect.
     */
    private static int port;

    @BeforeAll
    static void system() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0");
        CJProduct.setDeveloper(true);
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so that
        // Telnetd can bind that port itself.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // Set before Telnetd.createTelnetd runs in the test, which then listens on this port.
        CJProduct.setProperty("telnet.port", String.valueOf(port));
        CoreTestSystems.enter();
        CoreTestSystems.create("telnet1");
        CoreDatabaseServer.open("telnet1", false, true, CoreDatabaseServer.TOOLS_MODE);
        // operators sign in through the system's own provider, as the installation sets it up and
        // the web application starts it
        FileUtils.copyFileToDirectory(new File("install/programdata/properties/authentication.properties"), CJProductDirectories.getProgramPropertiesDir());
        // Runs after the copy, so the properties file is already in place when the authenticator
        // initializes.
        WebOperatorAuthenticator.initialize();
        new CreateOperatorFromIdentity().create(new FederatedIdentity()
        {
            public String getLoginId() { return "carol"; }
            public String getDisplayName() { return "Carol"; }
            public String getSubjectId() { return "carol"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The password is written straight onto the operator node, and the commit makes it
            // visible to the login that the Telnet shell handles.
            Operator.getOperatorNode(cs, "carol").getExpectedChild("password").setValueString("Secret-9");
            cs.commit();
        }
    }

    @AfterAll
    static void back()
    {
        // Removes the file copied in system from the program properties folder.
        new File(CJProductDirectories.getProgramPropertiesDir(), "authentication.properties").delete();
        CoreTestSystems.leave();
    }

    /** Reads until the text has come (or the socket times out) and returns all read. */
    private static String readUntil(InputStream in, String text) throws Exception
    {
        StringBuilder got = new StringBuilder();
        // The loop ends when the text appears, at end of stream, or when a read throws after the
        // socket timeout. Each byte is appended as one char, which is correct only for single-byte
        // text.
        while (got.indexOf(text) < 0)
        {
            int c = in.read();
            if (c < 0)
                break;
            got.append((char) c);
        }
        return got.toString();
    }

    @Test
    void anOperatorLogsInAndRunsACommand() throws Exception
    {
        Telnetd.createTelnetd();
        assertTrue(Telnetd.isTelnetAvailable());
        Socket socket = null;
        // Up to 50 tries 100 ms apart, about five seconds, because the listener may not be
        // accepting yet; only ConnectException is retried.
        for (int i = 0; i < 50 && socket == null; i++)
        {
            try
            {
                socket = new Socket("127.0.0.1", port);
            }
            catch (java.net.ConnectException e)
            {
                Thread.sleep(100);
            }
        }
        // A null socket means every attempt was refused.
        assertNotNull(socket);
        try (Socket s = socket)
        {
            // The 10-second read timeout makes a missing prompt fail readUntil instead of hanging
            // the test.
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            assertTrue(readUntil(in, "login:").contains("Welcome to \"telnet1\""));
            // Lines are sent with CRLF endings.
            out.write("carol\r\n".getBytes(StandardCharsets.US_ASCII));
            readUntil(in, "password:");
            out.write("Secret-9\r\n".getBytes(StandardCharsets.US_ASCII));
            // "$ " marks the shell prompt after a successful login.
            String prompt = readUntil(in, "$ ");
            assertTrue(prompt.contains("Logged in as carol."), prompt);
            out.write("cd /trees/geographic; npwd\r\n".getBytes(StandardCharsets.US_ASCII));
            String answer = readUntil(in, "$ ");
            // The npwd output follows the echoed command line on its own CRLF-terminated line.
            assertTrue(answer.contains("\n/trees/geographic\r\n"), answer);
        }
    }
}
