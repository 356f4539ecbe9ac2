/*
 * Checks that EMailRARequestProcessor sends an action's output text over SMTP to the host and port
 * named in its config text. A one-shot SMTP responder runs on a background thread behind a
 * loopback ServerSocket; it answers each command with a canned reply and records every line the
 * client sends. The test runs the processor on its own thread and waits up to ten seconds for that
 * transcript. It then checks the transcript for the envelope sender, recipient, subject header and
 * body, and checks the request status for the success text.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJObservableValueImpl;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The e-mail reporting action delivers its text to an SMTP listener given in the action's own settings. */
class EmailActionTest
{
    /** A minimal SMTP listener on loopback taking one message; returns the whole dialogue it received. */
    private static CompletableFuture<String> smtpListener(ServerSocket server)
    {
        // Runs on the common fork-join pool, leaving the test thread free to act as the client. A
        // connection made before accept() is reached waits in the socket's backlog.
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder got = new StringBuilder();
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true))
            {
                // An 8-second read timeout ends a stalled dialogue with an exception, which the
                // catch records in the transcript.
                s.setSoTimeout(8000);
                // The 220 greeting must come first, because an SMTP client waits for it before
                // sending its first command.
                out.print("220 localhost ready\r\n"); out.flush();
                boolean inData = false;
                String line;
                while ((line = in.readLine()) != null)
                {
                    // Every line is recorded, message lines included, so the header and body
                    // checks can search the transcript.
                    got.append(line).append('\n');
                    if (inData)
                    {
                        // In SMTP a line holding only a dot ends the message data; until then no
                        // line gets a reply.
                        if (line.equals(".")) { inData = false; out.print("250 queued\r\n"); out.flush(); }
                        continue;
                    }
                    // Commands are matched on their first four characters, upper-cased. EHLO,
                    // HELO, MAIL, RCPT and the like all get the generic 250, and a line shorter
                    // than four characters is compared whole.
                    String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                    // DATA switches to message mode with a 354. QUIT answers 221 and stops
                    // reading, which lets the future complete.
                    if (cmd.equals("DATA")) { inData = true; out.print("354 go on\r\n"); }
                    else if (cmd.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
                    else out.print("250 ok\r\n");
                    out.flush();
                }
            }
            catch (Exception e)
            {
                // A failure is appended to the transcript, not thrown, so it shows up in the
                // assertion messages.
                got.append("ERROR ").append(e);
            }
            return got.toString();
        });
    }

    @Test
    void emailReachesSmtpListener() throws Exception
    {
        // Port 0 lets the system pick a free port. The listener is bound to loopback with a
        // backlog of 1, and its real port is read back for the config.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            CompletableFuture<String> dialogue = smtpListener(server);
            CoreRARecord record = new CoreRARecord();
            record.setRAType(RARequestProcessorBase.RATYPE_EMAIL);
            record.setConfigText("false|alarms@site.test|ops@site.test|EMPTY|Zone alarm|127.0.0.1|SMTP|"
                    + server.getLocalPort() + "|false|EMPTY|EMPTY|false|EMPTY|EMPTY|EMPTY|EMPTY");
            record.setOutputText("Zone 4 is too warm");
            RAServiceRequest req = new RAServiceRequest(RAServiceRequest.TYPE_RA_TEST, RAServiceRequest.PRIORITY_TEST,
                    record, null, new CJObservableValueImpl<>(""));

            EMailRARequestProcessor p = new EMailRARequestProcessor(false, new RAServiceRequestQ(10));
            p.initialize();
            p.processRequest(req);

            // Waits until the listener has seen QUIT or failed, so the whole transcript is in hand
            // before any assertion.
            String got = dialogue.get(10, TimeUnit.SECONDS);
            assertTrue(got.contains("MAIL FROM:<alarms@site.test>"), got);
            assertTrue(got.contains("RCPT TO:<ops@site.test>"), got);
            assertTrue(got.contains("Subject: Zone alarm"), got);
            assertTrue(got.contains("Zone 4 is too warm"), got);
            assertEquals("E-Mail was sent successfully.", req.getStatus());
        }
    }
}
