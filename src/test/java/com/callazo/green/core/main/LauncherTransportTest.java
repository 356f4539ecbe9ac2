/*
 * Checks the launcher transport by running ServerSide in a child JVM. The first test starts it
 * through MonitoredLauncher, polls until the monitor has seen the start announcement, sends a
 * CoreStop message and expects the normal shutdown exit code. The second starts the child
 * directly, with the transport port property set to a loopback port that nothing listens on, and
 * expects the problem exit code and a fatal message.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.launcher.MessageBuffers;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.common.launcher.TransportMessageCoreStop;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The launcher transport: the launcher starts the server side in its own JVM, the server connects
 * back on loopback (Core.start with launcher.transport.port), announces its start, and a CoreStop
 * message stops it with the normal exit code.
 */
class LauncherTransportTest
{
    /** Server side in the child JVM: what ServerAppMode runs first, then waits for the launcher. */
    public static class ServerSide
    {
        public static void main(String[] args) throws InterruptedException
        {
            Core.start();
            // The 20-second sleep outlasts the test's 8-second waits, so the child is still
            // running when CoreStop is sent. If no stop arrives, exit code 3 ends it.
            Thread.sleep(20000);
            System.exit(3); // no stop command came
        }
    }

    @Test
    void coreStopFromLauncherStopsServer(@TempDir File programData) throws Exception
    {
        Launcher launcher = new Launcher();
        launcher.setName("transport test");
        launcher.setMainClass(ServerSide.class.getName());
        launcher.setClassPath(classPath());
        launcher.setLaunchNewProcess(true);
        launcher.addVmArg("-Djava.awt.headless=true");
        // The child's program data goes into the test's temporary directory, which JUnit deletes
        // afterwards.
        launcher.addVmArg("-Dcjprogramdata.dir=" + programData.getAbsolutePath());

        MonitoredLauncher monitor = new MonitoredLauncher();
        StringBuffer out = new StringBuffer();
        // The same buffer is passed for both message arguments of start, so everything the monitor
        // collects ends up in out, which each assertion message shows.
        MessageBuffers.StringMessage buf = new MessageBuffers.StringMessage(out);
        LaunchedProcess process = monitor.start(launcher, buf, buf);
        try
        {
            // Polls every 50 ms for up to 8 seconds and stops early once the start is announced.
            // The assertion below checks again, so a timeout fails the test.
            long end = System.currentTimeMillis() + 8000;
            while (!monitor.isServerStarted() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(monitor.isServerStarted(), "server did not announce its start: " + out);

            monitor.sendCommand(new TransportMessageCoreStop());
            assertTrue(process.getProcess().waitFor(8, TimeUnit.SECONDS), "server did not stop: " + out);
            assertEquals(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW.getCode(), process.getProcess().exitValue(), out.toString());
        }
        finally
        {
            // The finally block runs on every path. After a failed assertion it keeps the child
            // from sitting out its 20-second sleep, and it has no effect on a process that has
            // already ended.
            process.getProcess().destroyForcibly();
            monitor.close();
        }
    }

    @Test
    void unreachableLauncherPortHaltsServer(@TempDir File programData) throws Exception
    {
        int port;
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves that port
        // with no listener, so the child's connection attempt fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = closed.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dcjprogramdata.dir=" + programData.getAbsolutePath());
        cmd.add("-D" + MonitoredLauncher.TRANSPORT_PORT_PROPERTY + "=" + port);
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, classPath()));
        cmd.add(ServerSide.class.getName());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output and errors are merged. readAllBytes returns only when the child closes its
        // output, so the waitFor after it is just a bounded check.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW.getCode(), p.exitValue(), out);
        assertTrue(out.contains("FATAL ERROR - Services port could not be opened."), out);
    }

    /**
     * Adds the URLs of every URLClassLoader in the loader chain, then each java.class.path entry,
     * all as absolute paths, keeping duplicates. Where the application loader is not a
     * URLClassLoader, the second loop supplies the entries.
     */
    private static List<String> classPath()
    {
        List<String> cp = new ArrayList<String>();
        ClassLoader loader = LauncherTransportTest.class.getClassLoader();
        for (; loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) loader).getURLs())
                    cp.add(new File(url.getPath()).getAbsolutePath());
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.add(new File(s).getAbsolutePath());
        return cp;
    }
}
