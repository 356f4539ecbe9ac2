package com.callazo.green.auth;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * REST authentication in front of a REST path, as the root web.xml declares the filter: a request
 * without credentials is refused; an API key is refused over plain HTTP, and over a secure
 * connector an unknown key or a malformed id:key is answered 401 with the API-key challenge.
 */
class MultiAuthRequestFilterTest
{
    @TempDir
    static Path base;
    static Tomcat tomcat;
    static String plain;
    static String secure;

    /**
     * Port 0 lets the system pick a free port, which is read back through getLocalPort after
     * start. The secure flag only marks requests as secure; no TLS is configured, so clients still
     * send plain http.
     */
    private static Connector loopback(boolean secure)
    {
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        connector.setSecure(secure);
        return connector;
    }

    @BeforeAll
    static void start() throws Exception
    {
        Files.createDirectories(base.resolve("programdata"));
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.resolve("tomcat").toString());
        // Both connectors are added to the service, and http is also set as the instance's default
        // connector.
        Connector http = loopback(false), proxied = loopback(true);
        tomcat.getService().addConnector(http);
        tomcat.getService().addConnector(proxied);
        tomcat.setConnector(http);
        // The empty path makes this the root context, so /api/points reaches the servlet mapping
        // below.
        Context context = tomcat.addContext("", base.toString());
        Tomcat.addServlet(context, "points", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("points");
            }
        });
        context.addServletMappingDecoded("/api/*", "points");
        FilterDef def = new FilterDef();
        def.setFilterName("MultiAuth");
        def.setFilter(new MultiAuthRequestFilter());
        def.addInitParameter("doRedirect", "false");
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("MultiAuth");
        map.addURLPatternDecoded("/api/*");
        context.addFilterMap(map);
        tomcat.start();
        // The ports are only known once start has bound the connectors, so the URLs are built
        // after it.
        plain = "http://127.0.0.1:" + http.getLocalPort() + "/api/points";
        secure = "http://127.0.0.1:" + proxied.getLocalPort() + "/api/points";
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        CJProductDirectories.init(null);
    }

    /**
     * Only prepares the connection; the request is sent when getResponseCode is called.
     * getResponseCode returns a 401 or 403 as a number, whereas reading the body would throw. A
     * null header sends the request with no extra header.
     */
    private static HttpURLConnection get(String url, String header, String value) throws IOException
    {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (header != null)
            http.setRequestProperty(header, value);
        return http;
    }

    /**
     * Builds a Basic Authorization value from the UTF-8 bytes of the text; for example, "a:b"
     * gives "Basic YTpi".
     */
    private static String basic(String text)
    {
        return "Basic " + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void requestWithoutCredentialsIsRefused() throws Exception
    {
        // A request with no credentials at all is refused with 403, not challenged with 401.
        assertEquals(403, get(plain, null, null).getResponseCode());
    }

    @Test
    void apiKeysAreRefusedOverPlainHttpAndWhenUnknown() throws Exception
    {
        // The API key header sent over the connector that is not flagged secure is refused with
        // 403, the same as no credentials.
        assertEquals(403, get(plain, "cj-api-key", "reader:CJAPIKEY:1:abc").getResponseCode());

        HttpURLConnection unknown = get(secure, "Authorization", basic("reader:CJAPIKEY:1:abc"));
        assertEquals(401, unknown.getResponseCode());
        assertEquals("Basic realm=\"CJAPIKEY\", charset=\"UTF-8\"", unknown.getHeaderField("WWW-Authenticate"));
        // An empty id before the first colon is still answered with 401, not 403, on the secure
        // connector.
        assertEquals(401, get(secure, "cj-api-key", ":CJAPIKEY:1:abc").getResponseCode());
    }
}
