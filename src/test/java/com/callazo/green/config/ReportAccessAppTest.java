/*
 * Runs the report application's main in a separate JVM with a throwaway equipment file. Without a
 * licence file it should print the licence message and still exit with status zero and no uncaught
 * exception.
 */
package com.callazo.green.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The access report for one equipment file. main stops at the product (licence) check; the report
 * itself needs the equipment file's definition, which only the licensed logic tool makes.
 */
class ReportAccessAppTest {

    @Test
    void mainStopsAtTheProductCheckAndStillEndsNormally(@TempDir File cwd) throws Exception {
        File eq = new File(cwd, "ahu.equipment");
        Files.writeString(eq.toPath(), "x");
        Set<String> cp = new LinkedHashSet<>();
        // The child's class path is this JVM's java.class.path plus every URL of the URL class
        // loaders up the parent chain, made absolute and kept unique in first-seen order.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(new File(e).getAbsolutePath());
        for (ClassLoader l = ReportAccessApp.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL u : ((URLClassLoader) l).getURLs()) cp.add(new File(u.toURI()).getAbsolutePath());
        // The child starts in the temporary folder, and its stderr is merged into stdout so one
        // read captures all output.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", String.join(File.pathSeparator, cp), ReportAccessApp.class.getName(), eq.getPath())
                .directory(cwd).redirectErrorStream(true).start();
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("License file does not exist or is corrupt."), out);
        assertFalse(out.contains("Exception in thread"), out);
    }
}
