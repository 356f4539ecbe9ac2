/*
 * Runs the server's main class in a separate headless JVM whose working directory is a temporary
 * folder, and checks how that process exits. startServer builds the java command from the running
 * JVM's java.home and from the class path that classPath gathers, and merges stderr into stdout so
 * that one stream holds all of the output. Each test reads that stream to its end before waitFor,
 * so the child cannot block on a full pipe, and then allows ten seconds for the exit.
 */
package com.callazo.green.core.main.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starting the server as the launch file does (CoreServiceMain in its own JVM, headless, from the
 * installation folder): without a licence it stops at the licence check with its own message.
 */
class CoreServiceMainTest
{
    @Test
    void serverStopsAtLicenceCheck(@TempDir File base) throws Exception
    {
        // An empty programdata folder gives the server its data folder but no licence file, so the
        // run is expected to end at the licence check.
        new File(base, "programdata").mkdir();
        Process p = startServer(base);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        // The captured output is the failure message, so a wrong exit code shows what the server
        // printed.
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("Error launching application: License file does not exist or is corrupt."), out);
    }

    @Test
    void restartMarkerIsConsumedWithRestartCode(@TempDir File base) throws Exception
    {
        // The marker sits in the child's working directory; the server is expected to delete it
        // and exit with 102.
        File marker = new File(base, "restart_after_update.txt");
        assertTrue(marker.createNewFile());
        Process p = startServer(base);
        // The output is unused but still drained, so the child is never held up writing to an
        // unread pipe.
        p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(102, p.exitValue());
        assertFalse(marker.exists());
    }

    private static Process startServer(File base) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, classPath()));
        cmd.add(CoreServiceMain.class.getName());
        // directory(base) makes relative paths in the server resolve inside the temporary folder.
        return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).start();
    }

    private static List<String> classPath()
    {
        List<String> cp = new ArrayList<String>();
        // Walks the loader chain and takes URLs from each URLClassLoader; on JVMs whose
        // application loader is not one, the java.class.path entries below supply the class path
        // instead.
        for (ClassLoader l = CoreServiceMainTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) l).getURLs())
                    cp.add(new File(url.getPath()).getAbsolutePath());
        // Entries are made absolute because the child's working directory is base, where relative
        // entries would resolve differently.
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.add(new File(s).getAbsolutePath());
        return cp;
    }
}
