package com.callazo.green.jakarta.catalina;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.file.ConfigFileLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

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

    private Object sharedSource;
    private static final String[] NAMING_PROPERTIES = {"java.naming.factory.initial", "java.naming.factory.url.pkgs", "catalina.useNaming"};
    private final Map<String, String> namingProperties = new HashMap<>();

    /**
     * Catalina reads its configuration through a JVM-wide source that the first Tomcat of the JVM
     * fixes; the web server has the JVM to itself, a test JVM may have run another Tomcat before.
     */
    private static Field sourceField() throws Exception
    {
        Field source = ConfigFileLoader.class.getDeclaredField("source");
        source.setAccessible(true);
        return source;
    }

    @BeforeEach
    void freshConfigurationSource() throws Exception
    {
        // The source that an earlier Tomcat in this JVM may have fixed is kept and then cleared,
        // so this Catalina sets its own from the test's base; clear() puts it back.
        sharedSource = sourceField().get(null);
        sourceField().set(null, null);
        // Values are saved before the start, unset ones as null, so clear() removes a property
        // that was unset rather than leaving it set.
        for (String name : NAMING_PROPERTIES)
            namingProperties.put(name, System.getProperty(name));
    }

    @AfterEach
    void clear() throws Exception
    {
        // Ends the server's lifecycle even when the test failed before cjstop.
        if (catalina != null && catalina.getServer() != null)
            catalina.getServer().destroy();
        sourceField().set(null, sharedSource);
        // Catalina's naming set-up changes these JVM-wide properties; other tests get them back
        namingProperties.forEach((name, value) -> {
            if (value == null)
                System.clearProperty(name);
            else
                System.setProperty(name, value);
        });
        System.clearProperty("catalina.base");
        System.clearProperty("catalina.home");
    }

    @Test
    void startsAndStopsTheServerOfTheBase() throws Exception
    {
        Files.createDirectories(base.resolve("conf"));
        Files.createDirectories(base.resolve("webapps"));
        // Shutdown port -1 opens no shutdown listener. Connector port 0 lets the system choose a
        // free port, which is read back below.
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
        // This is the port the connector actually bound, since the configured one is 0.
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
