package com.callazo.green.webserver;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A driver archive added to the running web server becomes a web app named after the driver
 * (DriverAppManager makes its DriverExtension) and serves the pages under webapp/ in the archive;
 * its servlet context carries the platform factory DriverAppManager puts there for the driver's
 * pages. Runs the server in a JVM of its own, as TomcatServerStartTest does.
 */
class DriverAppPagesTest
{
    @TempDir
    Path install;

    @Test
    void driverArchivePagesAreServed() throws Exception
    {
        // These are copies of the shipped server files, which the run reads from its working
        // directory.
        FileUtils.copyDirectory(new File("install/webserver"), install.resolve("webserver").toFile());
        FileUtils.copyDirectory(new File("install/webroot"), install.resolve("webroot").toFile());
        File systemDir = Files.createDirectories(install.resolve("programdata/systems/test")).toFile();
        File addOns = Files.createDirectories(install.resolve("programdata/addons")).toFile();
        // The '#' in the archive name becomes '-' in the app's path, so "pump#2" is served under
        // /pump-2.
        File driver = install.resolve("pump#2.driver").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(driver.toPath())))
        {
            zip.putNextEntry(new ZipEntry("info.xml"));
            zip.write("<extension><display-name>Pump</display-name></extension>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("webapp/page.html"));
            zip.write("<p>pump page</p>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("webapp/factory.jsp"));
            // The page prints true only when the PlatformFactory attribute is set in the app's
            // context.
            zip.write("<%= application.getAttribute(\"PlatformFactory\") != null %>".getBytes(StandardCharsets.UTF_8));
        }
        Path log = install.resolve("run.log");

        // The driver argument comes before the pages, because WebServerRun handles its arguments
        // in order.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", TomcatServerStartTest.classPath(), WebServerRun.class.getName(),
                systemDir.getPath(), addOns.getPath(), "driver=" + driver.getPath(), "/pump-2/page.html", "/pump-2/factory.jsp")
                .directory(install.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        String out = "";
        // Polls the log every 200 ms for up to 30 seconds, until STOPPED appears or the process
        // ends.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && run.isAlive()
                && !out.contains("STOPPED"); Thread.sleep(200))
            out = Files.readString(log, StandardCharsets.ISO_8859_1);
        run.destroyForcibly().waitFor();
        // Read again after the process ended, so the whole log is there; ISO-8859-1 decodes any
        // bytes without failing.
        out = Files.readString(log, StandardCharsets.ISO_8859_1);
        String[] pages = out.lines().filter(line -> line.startsWith("STATUS ")).toArray(String[]::new);
        assertEquals(2, pages.length, out);
        // "null" stands for the absent Location header.
        assertTrue(pages[0].startsWith("STATUS 200 null <p>pump page</p>"), out);
        assertTrue(pages[1].startsWith("STATUS 200 null true"), out);
        // the server stops with the driver app loaded
        assertTrue(out.contains("STOPPED"), out);
    }
}
