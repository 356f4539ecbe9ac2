/*
 * Checks the web server commands end to end by running them in a second JVM and reading back what
 * they leave. The test copies the server defaults into a temporary installation and starts that
 * JVM there, with the test's classpath and this class as its main. In that JVM, main splits its
 * arguments into command lines at each ';' and runs each one through the table that commandTable
 * reads out of a DockerAutoMigrate instance by reflection. Main then prints the stored settings on
 * one line, which the test matches along with the server.xml left behind.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.webserver.WebserverSettingsManager;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web server commands of the admin command line. They read the server defaults relative to
 * the working directory (the installation), so they run in a second JVM started in a temporary
 * installation; there each command goes through the program's own command table, behind the
 * product check that runMain makes first.
 */
class WebserverCommandsTest {

    /** Runs the command lines given (separated by ";") from the command table, then prints the stored settings. */
    public static void main(String[] args) throws Exception {
        // Each command runs as soon as its ';' is reached, so later commands see what earlier ones
        // stored. A name missing from the table makes get return null and the call throw, and the
        // uncaught exception ends the JVM with a non-zero exit that the test reports.
        Map<String, CommandEntry> commands = commandTable();
        List<String> line = new ArrayList<>();
        // Joining the arguments and appending " ;" gives the last command a closing separator too.
        // For example, "enable-addon -addon demo_addon" becomes "enable-addon -addon demo_addon
        // ;", so it runs like the others. Empty pieces from doubled spaces are skipped.
        for (String a : (String.join(" ", args) + " ;").split(" ")) {
            if (a.equals(";")) {
                // The first word picks the entry, and the whole line, the name included, goes to
                // the entry as its arguments.
                commands.get(line.get(0)).processCommand(line.toArray(new String[0]));
                line.clear();
            } else if (!a.isEmpty()) {
                line.add(a);
            }
        }
        // Loaded only after every command has run, so the printed line shows the settings as they
        // stand at the end.
        WebserverSettingsManager config = CommandLineHelper.loadConfigurationData();
        System.out.println("port=" + config.getPortNumber() + " sslport=" + config.getSSLPortNumber() + " sslmode=" + config.getSSLMode()
                + " address=" + config.getAddressString() + " forwarded=" + config.getClientAddressIsForwarded()
                + " addons=" + config.getEnabledAddons());
    }

    /** The program's own table of commands, as runMain looks them up. */
    @SuppressWarnings("unchecked")
    static Map<String, CommandEntry> commandTable() throws ReflectiveOperationException {
        // The field is read from a fresh instance, so the table is whatever that constructor fills
        // in; setAccessible lets the read go through even if the field is private.
        Field f = DockerAutoMigrate.class.getDeclaredField("commandMap");
        f.setAccessible(true);
        return (Map<String, CommandEntry>) f.get(new DockerAutoMigrate());
    }

    @Test
    void portsSslModeClientAddressAndAddOnsAreStoredAndWrittenToServerXml(@TempDir File install) throws Exception {
        // Only the defaults folder is copied; server.xml under programdata is produced in the
        // child process.
        FileUtils.copyDirectory(new File("install/webserver/conf/defaults"), new File(install, "webserver/conf/defaults"));
        // java.class.path alone can miss entries that a URLClassLoader in the loader chain holds,
        // so those URLs are added as well. The LinkedHashSet drops duplicates and keeps the order.
        Set<String> cp = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader l = WebserverCommandsTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) cp.add(new File(u.toURI()).getAbsolutePath());
            }
        }
        // Uses the java binary of the running JRE, and headless keeps AWT from needing a display.
        // The words after the class name are five commands that main splits at each ';'.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", String.join(File.pathSeparator, cp), WebserverCommandsTest.class.getName(),
                "set-http-port", "8080", ";", "set-https-port", "-port", "8443", ";",
                "set-webserver-options", "-sslmode", "both", "-localonly", ";",
                "set-client-addr", "-forwarded", ";", "enable-addon", "-addon", "demo_addon"));
        // The working directory is the temporary installation, where the commands find the copied
        // defaults. Stderr is merged so that a failure's stack trace shows up in the assertion
        // messages.
        Process p = new ProcessBuilder(cmd).directory(install).redirectErrorStream(true).start();
        // A child that does not finish within 30 seconds fails the test instead of blocking it.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);

        assertTrue(out.contains("Setting HTTP port to 8080"), out);
        assertTrue(out.contains("port=8080 sslport=8443 sslmode=both address=127.0.0.1 forwarded=true addons=[demo_addon]"), out);
        String serverXml = Files.readString(new File(install, "programdata/webserver_base/conf/server.xml").toPath());
        assertTrue(serverXml.contains("port=\"8080\""), serverXml);
        assertTrue(serverXml.contains("port=\"8443\""), serverXml);
        assertTrue(serverXml.contains("address=\"127.0.0.1\""), serverXml);
    }
}
