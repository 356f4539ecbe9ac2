package com.callazo.green.webserver;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web server starts from an installation (webserver/conf and webroot as shipped in install/)
 * on a loopback port set through the web server settings, serves the root web app's server test
 * page (and
 * refuses a login, as no system is there, and what the request block filter keeps out), and stops. It runs in a JVM of its own, as the server reads its files from the working
 * directory.
 */
class TomcatServerStartTest
{
    @TempDir
    Path install;

    /**
     * Builds the child JVM's class path from each URLClassLoader up the chain, then
     * java.class.path. LinkedHashSet keeps the first order and drops repeats.
     */
    static String classPath()
    {
        Set<String> entries = new LinkedHashSet<>();
        for (ClassLoader loader = TomcatServerStartTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) loader).getURLs())
                    entries.add(new File(url.getPath()).getAbsolutePath());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            entries.add(new File(entry).getAbsolutePath());
        return String.join(File.pathSeparator, entries);
    }

    @Test
    void startsServesTheRootAppAndStops() throws Exception
    {
        FileUtils.copyDirectory(new File("install/webserver"), install.resolve("webserver").toFile());
        FileUtils.copyDirectory(new File("install/webroot"), install.resolve("webroot").toFile());
        File systemDir = Files.createDirectories(install.resolve("programdata/systems/test")).toFile();
        Path log = install.resolve("run.log");
        File addOns = Files.createDirectories(install.resolve("programdata/addons")).toFile();

        // The arguments are the system dir, the add-ons dir, then the pages, in the order their
        // STATUS lines appear.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", classPath(), WebServerRun.class.getName(),
                systemDir.getPath(), addOns.getPath(), "/_common/servlet/lvl5/servertest",
                "/~index?name=admin&pass=x", "/_common/servlet/lvl5/uploadfile", "/secret/x.txt")
                .directory(install.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // the server's JVM ends with the program; here it is ended once the run has printed its end
        String out = "";
        // Polls every 200 ms for up to 20 seconds, until STOPPED appears or the process ends.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && run.isAlive() && !out.contains("STOPPED"); Thread.sleep(200))
            out = Files.readString(log, StandardCharsets.ISO_8859_1);
        run.destroyForcibly().waitFor();
        // Read again after the process ended, to have the complete log.
        out = Files.readString(log, StandardCharsets.ISO_8859_1);
        // Printed so that a failing run's log shows in the test output.
        System.out.println(out);
        String[] pages = out.lines().filter(line -> line.startsWith("STATUS ")).toArray(String[]::new);
        // There is one STATUS line per page asked; fewer means the run stopped early.
        assertEquals(4, pages.length, out);
        // the root app's servlets answer: the session probe finds no browser session
        assertTrue(pages[0].startsWith("STATUS 200 null {\"time\": "), out);
        assertTrue(pages[0].contains("\"isWbsValid\": false"), out);
        // with no system behind it, a login is refused and sent to the failure page
        assertTrue(pages[1].contains(" /_common/lvl5/failuremessage.jsp?message1=No_authentication_provider "), out);
        assertFalse(out.contains("main.jsp"), out);
        // an upload without a browser session goes to the error page; other folders are blocked
        assertTrue(pages[2].startsWith("STATUS 400 null ") && pages[2].contains("ErrorServlet"), out);
        // /secret/x.txt is kept out by the request block filter.
        assertTrue(pages[3].startsWith("STATUS 403 "), out);
        assertTrue(out.contains("STOPPED"), out);
    }
}
