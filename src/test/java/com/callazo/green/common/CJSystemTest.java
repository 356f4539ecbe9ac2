/*
 * Checks that CJSystem.updateTimeAndTimezone sends a new time and zone to an HTTP server on port
 * 8080 of the host named by INSTANCEPORTAL_HOST. Java cannot change the environment of its own
 * JVM, so the call runs in a child JVM (PortalClient) that is started with the variable set to the
 * loopback address. The test binds a loopback server on 8080 and records the one request it
 * receives. It then waits for the child to exit, stops the server, and checks the method and JSON
 * body of the recorded request.
 */
package com.callazo.green.common;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Setting the clock and zone needs root; what runs without it is handing a new time and zone to
 * the appliance's instance portal (INSTANCEPORTAL_HOST, port 8080), stood in for here by a local
 * HTTP server.
 */
class CJSystemTest {
    /** Runs in a child JVM whose environment names the portal host. */
    public static class PortalClient {
        /**
         * Arguments go through in order: the first is sent as time, the second as tzGroupId and
         * the third as tzId, as the assertions at the end show ("optional" becomes tzGroupId,
         * "Europe/Berlin" becomes tzId).
         */
        public static void main(String[] args) {
            CJSystem.updateTimeAndTimezone(args[0], args[1], args[2]);
        }
    }

    @Test
    void newTimeAndZoneGoToTheInstancePortal() throws Exception {
        HttpServer portal;
        try {
            // Binds to loopback on the fixed port 8080, because the client builds its URL from the
            // host name alone. A backlog of 0 leaves the queue length to the system default.
            portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        } catch (BindException e) {
            // Aborting marks the test as skipped rather than failed when another process already
            // holds the port. The return is there only so the compiler sees portal as assigned.
            Assumptions.abort("port 8080 is in use");
            return;
        }
        // The server's handler thread writes this and the test thread reads it after the child
        // exits; AtomicReference makes the value visible across those threads.
        AtomicReference<String> request = new AtomicReference<>();
        portal.createContext("/mgttool/api/internal/appliance/time/config", exchange -> {
            // Keeps the method and the UTF-8 body together, for example "PUT {...}", so the later
            // checks can test both.
            request.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no body, and closing the exchange completes the
            // response so the client's call can return.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        portal.start();
        try {
            // Starts the same java binary and class path as this test, so that PortalClient and
            // CJSystem resolve in the child.
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), PortalClient.class.getName(),
                    "030514072024.09", "optional", "Europe/Berlin");
            pb.environment().put("INSTANCEPORTAL_HOST", "127.0.0.1");
            // Merging stderr into stdout lets one read drain both streams, so the child cannot
            // block on a full pipe, and the text is attached to any failed assertion.
            pb.redirectErrorStream(true);
            Process child = pb.start();
            // Reads until the child closes its output; the timed wait below then bounds only the
            // final exit.
            String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(child.waitFor(60, TimeUnit.SECONDS), output);
            // A non-zero exit means the child failed, for example because updateTimeAndTimezone
            // threw.
            assertEquals(0, child.exitValue(), output);
        } finally {
            // Stopping the server in finally frees port 8080 even when an assertion above fails.
            portal.stop(0);
        }
        String sent = request.get();
        // A null value means the handler never ran, that is, no request reached that context path.
        assertTrue(sent != null && sent.startsWith("PUT "), String.valueOf(sent));
        assertTrue(sent.contains("\"time\":\"030514072024.09\""), sent);
        assertTrue(sent.contains("\"tzId\":\"Europe/Berlin\""), sent);
        assertTrue(sent.contains("\"tzGroupId\":\"optional\""), sent);
    }
}
