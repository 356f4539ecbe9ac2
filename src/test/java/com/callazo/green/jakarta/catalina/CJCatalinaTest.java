package com.callazo.green.jakarta.catalina;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web server's Catalina: cjstart loads conf/server.xml of the Catalina base and starts the
 * server, which then answers HTTP on its loopback port; cjstop stops the server and its connector.
 */
class CJCatalinaTest
{
    @TempDir
    Path base;
    private CJCatalina catalina;

    @AfterEach
    void clear() throws Exception
    {
        if (catalina != null && catalina.getServer() != null)
            catalina.getServer().destroy();
        System.clearProperty("catalina.base");
        System.clearProperty("catalina.home");
    }

    @Test
    void startsAndStopsTheServerOfTheBase() throws Exception
    {
        Files.createDirectories(base.resolve("conf"));
        Files.createDirectories(base.resolve("webapps"));
        Files.writeString(base.resolve("conf/server.xml"),
                "<Server port=\"-1\" shutdown=\"SHUTDOWN\">\n"
                + "  <Service name=\"web\">\n"
                + "    <Connector port=\"0\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>\n"
                + "    <Engine name=\"web\" defaultHost=\"localhost\">\n"
                + "      <Host name=\"localhost\" appBase=\"webapps\" autoDeploy=\"false\" deployOnStartup=\"false\"/>\n"
                + "    </Engine>\n"
                + "  </Service>\n"
                + "</Server>\n");
        System.setProperty("catalina.base", base.toString());
        System.setProperty("catalina.home", base.toString());

        catalina = new CJCatalina();
        catalina.setConfigFile(base.resolve("conf/server.xml").toString());
        catalina.cjstart();
        Connector connector = catalina.getServer().findServices()[0].findConnectors()[0];
        URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/");
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(5000);
        assertEquals(404, http.getResponseCode());   // no web application deployed
        http.disconnect();

        catalina.cjstop();
        assertEquals(LifecycleState.STOPPED, catalina.getServer().getState());
        assertEquals(LifecycleState.STOPPED, connector.getState());
    }
}
