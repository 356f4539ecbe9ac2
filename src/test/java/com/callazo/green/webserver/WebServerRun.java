package com.callazo.green.webserver;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Engine;
import org.apache.catalina.connector.Connector;

/**
 * Runs in a JVM of its own whose working directory holds the installed webserver/ and webroot/
 * folders: writes the port and address into the settings, builds the server as the launcher does
 * (settings, then the "tomcatServer" bean), starts it, adds the driver apps named "driver=<file>",
 * asks the pages named and stops it. Prints a
 * line "STATUS code location body" per page for the test that started it.
 */
public class WebServerRun
{
    public static void main(String[] args) throws Exception
    {
        File systemDir = new File(args[0]);
        File addOnsDir = new File(args[1]);
        // Port 0 and loopback are written to the settings file before the server is built from it.
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setPortNumber(0);
        settings.setAddressString("127.0.0.1");
        settings.writeConfig();

        TomcatServer server = TomcatServerSingleton.init(settings, addOnsDir, systemDir, false);
        server.start();
        try {
            // The root context sits in a host, which sits in the engine.
            Engine engine = (Engine) server.getRootContext().getParent().getParent();
            Connector connector = engine.getService().findConnectors()[0];
            for (int i = 2; i < args.length; i++) {
                if (args[i].startsWith("driver=")) {
                    // 7 is the length of "driver=".
                    server.addDriverApp(new File(args[i].substring(7)));
                    continue;
                }
                URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + args[i]);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so the Location header can be printed.
                http.setInstanceFollowRedirects(false);
                int code = http.getResponseCode();
                // For codes of 400 and up the body is on the error stream, which can be null.
                InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Line breaks are flattened so that each page stays on one STATUS line.
                System.out.println("STATUS " + code + " " + http.getHeaderField("Location") + " " + body.replace('\n', ' '));
            }
        } finally {
            // Stops the server even when a page fails; STOPPED is printed only after stop returns.
            server.stop();
            System.out.println("STOPPED");
        }
    }
}
