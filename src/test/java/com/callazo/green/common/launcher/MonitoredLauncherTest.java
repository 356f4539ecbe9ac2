/*
 * Writes a launch file into the temporary directory and names it through the
 * Bootstrap.PROP_LOCATION system property, which clear removes after each test. Both modes in the
 * file start ChildMain in a new JVM on the test's class path. Given "server", ChildMain connects
 * to the transport port it is handed and reports that it started. It exits with 0 only if the next
 * message is the stop command; otherwise it prints its arguments joined by "|".
 */
package com.callazo.green.common.launcher;

import com.callazo.Bootstrap;
import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoredLauncherTest {
    @TempDir
    Path dir;

    /** A program for the child JVM: prints its arguments, or acts as a monitored server. */
    public static class ChildMain {
        public static void main(String[] args) throws Exception {
            if (args.length > 0 && args[0].equals("server")) {
                // what the server's Core does when the launcher hands it a transport port
                TransportConnector connector = new TransportConnector(Integer.getInteger(MonitoredLauncher.TRANSPORT_PORT_PROPERTY));
                Transport transport = connector.connect();
                TransportMessageCoreStart.sendStarted(transport);
                String command = transport.readMessage();
                // Exit code 0 tells the test that the message read was the stop command; any other
                // message gives 1.
                System.exit(TransportMessageCoreStop.NAME.equals(command) ? 0 : 1);
            }
            System.out.print(String.join("|", args));
        }
    }

    @AfterEach
    void clear() {
        System.clearProperty(Bootstrap.PROP_LOCATION);
    }

    private void launchFile() throws Exception {
        // The class path is written with ';' between entries, whatever the platform separator is.
        String cp = System.getProperty("java.class.path").replace(File.pathSeparatorChar, ';');
        String text = "cjgreen.modes=monitoredapp\n"
                + "cjgreen.echo.class=" + ChildMain.class.getName() + "\n"
                + "cjgreen.echo.cp=" + cp.replace("\\", "\\\\") + "\n"
                + "cjgreen.echo.args=first\n"
                + "cjgreen.echo.new_process=true\n"
                + "cjgreen.monitoredapp.class=" + ChildMain.class.getName() + "\n"
                + "cjgreen.monitoredapp.cp=" + cp.replace("\\", "\\\\") + "\n"
                + "cjgreen.monitoredapp.args=server\n";
        Path file = dir.resolve("test.launch");
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(Bootstrap.PROP_LOCATION, file.toString());
    }

    @Test
    void modeOfTheLaunchFileRunsInItsOwnJvm() throws Exception {
        launchFile();
        // The file gives "first", and the extra string adds "second" and "third" after it, which
        // yields first|second|third.
        Launcher launcher = MonitoredLauncher.createLauncher("echo", "second third");
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        LaunchedProcess process = launcher.launchProcess(new MessageBuffers.StringMessage(out), new MessageBuffers.StringMessage(err));
        // The child's error output is the assertion message, so a failing child shows why it
        // failed.
        assertEquals(0, process.waitFor(), err.toString());
        assertEquals("first|second|third", out.toString());

        assertThrows(LaunchException.class, () -> MonitoredLauncher.createLauncher("nosuchmode", ""));
    }

    @Test
    void monitoredServerConnectsBackAndObeysStop() throws Exception {
        launchFile();
        MonitoredLauncher monitor = new MonitoredLauncher();
        StringBuffer err = new StringBuffer();
        LaunchedProcess process = monitor.start(MonitoredLauncher.createMonitoredLauncher(), null, new MessageBuffers.StringMessage(err));
        try {
            // Polls every 50 ms for up to 30 seconds, because starting a JVM takes a varying time.
            long end = System.currentTimeMillis() + 30000;
            while (!monitor.isServerStarted() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(monitor.isServerStarted(), err.toString());
            monitor.sendCommand(new TransportMessageCoreStop());
            assertEquals(0, process.waitFor(), err.toString());
        } finally {
            monitor.close();
            process.getProcess().destroy();
        }
    }
}
