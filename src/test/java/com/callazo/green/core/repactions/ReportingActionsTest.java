/*
 * Runs each reporting-action processor directly on test requests made from a config string and an
 * output text, with no database. The status a processor sets is read back from the request. Each
 * processor is initialized before use. The SNMP, HTTP and TLS cases start a loopback receiver or
 * server to catch what is sent. Helpers build a request, start a processor and search raw bytes.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.core.event.PropServEvent;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.jupiter.api.Assertions.*;

/** Reporting actions run for an event, as test requests (status kept on the request, no database). */
class ReportingActionsTest
{
    @TempDir
    Path tmp;

    /**
     * The cases pass config fields separated by |; the status starts as an empty string held in an
     * observable value.
     */
    private static RAServiceRequest testRequest(String configText, String outputText)
    {
        CoreRARecord record = new CoreRARecord();
        record.setConfigText(configText);
        record.setOutputText(outputText);
        return new RAServiceRequest(RAServiceRequest.TYPE_RA_TEST, RAServiceRequest.PRIORITY_TEST, record, null,
                new CJObservableValueImpl<>(""));
    }

    /**
     * Calls initialize before any processRequest and returns the same processor, so a case can
     * chain the call.
     */
    private static RARequestProcessorBase started(RARequestProcessorBase p)
    {
        p.initialize();
        return p;
    }

    /**
     * Brute-force search for part within the first len bytes: each start i with i plus part length
     * at most len is tried, and the labeled continue moves to the next start on the first
     * mismatch. Example: part {0x02,0x01,0x00} in {0x30,0x02,0x01,0x00} matches at i=1. An empty
     * part matches at i=0.
     */
    private static boolean contains(byte[] data, int len, byte[] part)
    {
        outer:
        for (int i = 0; i + part.length <= len; i++)
        {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return true;
        }
        return false;
    }

    @Test
    void snmpTrapReachesLoopbackReceiver() throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the 5-second timeout makes receive
        // throw instead of hanging if no trap arrives.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            receiver.setSoTimeout(5000);
            // The first field, 12, returns as the specific trap number checked below. The second
            // is the receiver's address and port, and the third is the community publicx.
            RAServiceRequest req = testRequest("12|127.0.0.1:" + receiver.getLocalPort() + "|publicx", "Alarm: zone 4 too warm");
            started(new SnmpRARequestProcessor(new RAServiceRequestQ(10))).processRequest(req);

            byte[] buf = new byte[1500];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            receiver.receive(p);
            // Trims the buffer to the bytes received, so the length checks use the datagram's real
            // size.
            byte[] data = Arrays.copyOf(buf, p.getLength());
            assertEquals(0x30, data[0] & 0xFF);                          // SNMP message sequence
            // This holds only with a one-byte BER length, which covers messages of under 128
            // content bytes.
            assertEquals(p.getLength() - 2, data[1] & 0xFF);             // its length covers the rest
            assertArrayEquals(new byte[]{0x02, 0x01, 0x00}, Arrays.copyOfRange(data, 2, 5));   // version-1
            // An OCTET STRING of length 7 holding the community from the config.
            assertTrue(contains(data, data.length, new byte[]{0x04, 7, 'p', 'u', 'b', 'l', 'i', 'c', 'x'}));
            assertTrue(contains(data, data.length, new byte[]{(byte)0xA4}));                    // Trap-PDU
            assertTrue(contains(data, data.length, new byte[]{0x02, 0x01, 0x06, 0x02, 0x01, 12})); // generic 6, specific 12
            assertTrue(contains(data, data.length, "Alarm: zone 4 too warm".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("Successfully sent 1 SNMP message.", req.getStatus());
        }
    }

    @Test
    void snmpEmptyDestinationFailsTheAction() throws Exception
    {
        // With EMPTY as the destination, the processor throws with the failure text checked below,
        // rather than only setting a status.
        RAServiceRequest req = testRequest("3|EMPTY|public", "text");
        CJException e = assertThrows(CJException.class,
                () -> started(new SnmpRARequestProcessor(new RAServiceRequestQ(10))).processRequest(req));
        assertTrue(e.getMessage().startsWith("1 SNMP message failed. Trap 1 failure error: Network address is empty."), e.getMessage());
    }

    @Test
    void fileWriteAppendsOrOverwrites() throws Exception
    {
        // The sub directory does not exist in the fresh temp dir, so the write has to create it.
        File out = tmp.resolve("sub/alarms.txt").toFile();
        RARequestProcessorBase p = started(new FileWriteRARequestProcessor(new RAServiceRequestQ(10)));
        // Mode 1 appends: both writes end up in the file, and the CRLF in the first text yields
        // two lines.
        p.processRequest(testRequest(out.getAbsolutePath() + "|1|false|EMPTY|EMPTY", "first\r\nline two"));
        p.processRequest(testRequest(out.getAbsolutePath() + "|1|false|EMPTY|EMPTY", "second"));
        assertEquals(List.of("first", "line two", "second"), Files.readAllLines(out.toPath()));

        // Mode 0 overwrites: the three earlier lines are replaced by the single line.
        RAServiceRequest req = testRequest(out.getAbsolutePath() + "|0|false|EMPTY|EMPTY", "only");
        p.processRequest(req);
        assertEquals(List.of("only"), Files.readAllLines(out.toPath()));
        assertEquals("File was updated successfully.", req.getStatus());
    }

    @Test
    void runProgramWaitsAndReportsExitValue() throws Exception
    {
        File marker = tmp.resolve("ran").toFile();
        RARequestProcessorBase p = started(new RunProgramRARequestProcessor(new RAServiceRequestQ(10)));
        // The marker exists as soon as processRequest returns, so the processor waits for the
        // command to finish.
        p.processRequest(testRequest("touch " + marker.getAbsolutePath() + "|1", "x"));
        assertTrue(marker.exists());

        // The program false exits non-zero, and the exception message quotes the whole config
        // string.
        CJException e = assertThrows(CJException.class, () -> p.processRequest(testRequest("false|1", "x")));
        assertTrue(e.getMessage().contains("Could not execute: false|1"), e.getMessage());
    }

    @Test
    void runProgramWaitsForAProgramThatPrintsMoreThanAPipeHolds()
    {
        // 300000 bytes of output is more than a pipe buffer holds. If the processor waited for
        // exit without draining the output, the child would block and the 20-second preemptive
        // timeout would fail the case.
        RAServiceRequest req = testRequest("head -c 300000 /dev/zero|1", "x");
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
                () -> started(new RunProgramRARequestProcessor(new RAServiceRequestQ(10))).processRequest(req));
        assertEquals("External program launched successfully.", req.getStatus());
    }

    @Test
    void propagateToServerFailsWhenTheParentAnswersWithAnException() throws Exception
    {
        // A loopback HTTP server on a free port answers the propagation servlet path with status
        // 200 and a body that names an exception.
        HttpServer parent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        parent.createContext("/_common/servlet/propra", exchange -> {
            byte[] answer = "java.lang.SecurityException: invalid password".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        parent.start();
        try
        {
            PropServRARequestProcessor p = new PropServRARequestProcessor(new RAServiceRequestQ(10));
            // the parent's servlet, over plain HTTP
            p.helper = p.new PropServRARequestProcessorHelper()
            {
                public boolean doesSoap()
                {
                    return true;
                }

                // Keeps the host and file of the URL the processor built, but switches to plain
                // http and this server's port, so the request lands here.
                public HttpURLConnection openConnection(URL url) throws IOException
                {
                    return (HttpURLConnection) new URL("http", url.getHost(), parent.getAddress().getPort(), url.getFile()).openConnection();
                }
            };
            RAServiceRequest req = testRequest("x", "Fan failed");
            // A 200 answer whose body is an exception text still fails the request, and that text
            // becomes the request's status.
            assertThrows(RAFailedException.class, () -> p.makeRequest(req, "127.0.0.1", "Hs-Secret-1", new PropServEvent()));
            assertEquals("java.lang.SecurityException: invalid password", req.getStatus());
        }
        finally
        {
            // Stops the server without any delay for open exchanges.
            parent.stop(0);
        }
    }

    @Test
    void propagateToServerChecksTheParentsCertificateAndHostName() throws Exception
    {
        try (ServerSocket parent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // the loopback parent takes each connection and closes it at once, so the TLS handshake fails at once
            Thread closer = new Thread(() ->
            {
                try
                {
                    while (true)
                    {
                        parent.accept().close();
                    }
                }
                catch (IOException closed)
                {
                    // the server socket is closed at the end of the case
                }
            });
            // A daemon thread, so the endless accept loop cannot keep the JVM running; it ends
            // when the socket closes with the try block.
            closer.setDaemon(true);
            closer.start();
            PropServRARequestProcessor p = new PropServRARequestProcessor(new RAServiceRequestQ(10));
            // A one-slot array lets the anonymous helper hand the connection it opened back to the
            // case.
            HttpsURLConnection[] opened = new HttpsURLConnection[1];
            p.helper = p.new PropServRARequestProcessorHelper()
            {
                public boolean doesSoap()
                {
                    return true;
                }

                public HttpURLConnection openConnection(URL url) throws IOException
                {
                    // The same rewrite as in the HTTP case, but keeping https so a TLS connection
                    // is opened to the loopback port.
                    opened[0] = (HttpsURLConnection) new URL("https", url.getHost(), parent.getLocalPort(), url.getFile()).openConnection();
                    return opened[0];
                }
            };
            // the loopback parent speaks no TLS, so the request fails; what counts is how it was set up
            assertThrows(RAFailedException.class, () -> p.makeRequest(testRequest("x", "Fan failed"), "127.0.0.1", "Hs-Secret-1", new PropServEvent()));
            // The connection keeps the JDK's default socket factory and hostname verifier, so
            // neither the certificate check nor the host name check has been replaced.
            assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), opened[0].getSSLSocketFactory());
            assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), opened[0].getHostnameVerifier());
        }
    }
}
