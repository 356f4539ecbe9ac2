package com.callazo.green.restfoundation;

import com.callazo.green.restfoundation.config.BaseResourceConfig;
import com.callazo.green.restfoundation.logging.LoggerImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST foundation served for real: a BaseResourceConfig application in Jersey's servlet, in a
 * servlet container on a loopback port. Answers come in the JSON envelope, an uncaught exception
 * is mapped to a 500 error envelope, and the logging filter logs each request to the LOGGER
 * property with the authorization credential masked.
 */
class RestInServletContainerTest {

    @javax.ws.rs.Path("status")
    public static class StatusResource {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public Map<String, Object> status() {
            return Map.of("state", "running");
        }

        @GET
        @javax.ws.rs.Path("broken")
        @Produces(MediaType.APPLICATION_JSON)
        public Map<String, Object> broken() {
            throw new IllegalStateException("Status store unreachable");
        }
    }

    static final List<String> logged = new CopyOnWriteArrayList<>();

    /** The application as a web server module would set it up: the base plus its resources. */
    public static class StatusApplication extends BaseResourceConfig {
        public StatusApplication() {
            register(StatusResource.class);
            property("LOGGER", new LoggerImpl() {
                public void logError(String logHeader, String messageTitle, Throwable t) { logged.add(messageTitle); }
                public void logError(String messageTitle, Throwable t) { logged.add(messageTitle); }
                public void logError(String messageTitle) { logged.add(messageTitle); }
                public void logInfo(String logHeader, String messageTitle, Throwable t) { logged.add(messageTitle); }
                public void logInfo(String messageTitle, Throwable t) { logged.add(messageTitle); }
                public void logInfo(String messageTitle) { logged.add(messageTitle); }
                public void logVerbose(String logHeader, String messageTitle, Throwable t) { logged.add(logHeader); }
                public void logVerbose(String messageTitle, Throwable t) { logged.add(messageTitle); }
                public void logVerbose(String messageTitle) { logged.add(messageTitle); }
                public void reset() { logged.clear(); }
            });
        }
    }

    @TempDir
    static Path base;
    static Tomcat tomcat;
    static String root;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", base.toString());
        Tomcat.addServlet(context, "rest", new ServletContainer(new StatusApplication()));
        context.addServletMappingDecoded("/api/*", "rest");
        tomcat.start();
        root = "http://127.0.0.1:" + connector.getLocalPort() + "/api/";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static JsonNode get(String path, int expectedStatus) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(root + path).openConnection();
        http.setRequestProperty("Authorization", "Bearer abcd1234secret9876");
        assertEquals(expectedStatus, http.getResponseCode());
        assertTrue(http.getContentType().startsWith("application/json"), http.getContentType());
        try (InputStream in = expectedStatus < 400 ? http.getInputStream() : http.getErrorStream()) {
            JsonNode envelope = new ObjectMapper().readTree(in);
            assertEquals(Integer.toString(expectedStatus), envelope.get("code").asText());
            assertEquals(root + path, envelope.get("context").get("requestURL").asText());
            return envelope;
        }
    }

    @Test
    void envelopeErrorMappingAndRequestLog() throws Exception {
        JsonNode ok = get("status", 200);
        assertTrue(ok.get("success").asBoolean());
        assertEquals("running", ok.get("payload").get("state").asText());
        assertTrue(logged.contains("Request URL:  " + root + "status"), logged.toString());
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("Response body:") && line.contains("running")));
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("Request Header:") && line.contains("Bearer abcd****9876")));
        assertTrue(logged.stream().noneMatch(line -> line.contains("secret")));

        JsonNode failed = get("status/broken", 500);
        assertFalse(failed.get("success").asBoolean());
        assertEquals("Status store unreachable", failed.get("messages").get(0).asText());
    }
}
