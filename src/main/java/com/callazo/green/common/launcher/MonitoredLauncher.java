package com.callazo.green.common.launcher;

import com.callazo.Bootstrap;
import com.callazo.green.common.FileLogger;
import com.callazo.launcher.Configuration;
import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;
import com.callazo.launcher.MessageBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs the monitored application (the server, launch file mode "monitoredapp") in its own JVM and
 * stays connected to it: the server connects back to the port handed to it as
 * "launcher.transport.port", announces its start, and takes commands (stop, restart field
 * communication, upload trends) from here.
 * <p>
 * The static helpers give other code the launch file's settings: the monitored application's JVM
 * configuration, launchers for other modes, and child JVMs for single jobs. The launch file is the
 * one Bootstrap was started with (system property "cjgreen.properties.file.path"), which children
 * inherit.
 */
public class MonitoredLauncher {
    public static final String MONITORED_APP_PREFIX = "cjgreen.monitoredapp.";
    public static final String TRANSPORT_PORT_PROPERTY = "launcher.transport.port";
    /** Exit code of the server asking to be started again (after an update). */
    public static final int EXIT_RESTART = 102;

    private ServerSocket serverSocket;
    private final List<Transport> connections = new ArrayList<Transport>();
    /**
     * This is volatile because a reader thread sets it while other threads read it.
     */
    private volatile boolean serverStarted;

    /**
     * Bootstrap's entry point: runs the monitored application until it ends.
     *
     * @return true when the application asks for a restart (exit 102 or 90), so Bootstrap runs all
     * modes again
     */
    public boolean executeMain(String[] args) throws IOException, LaunchException, InterruptedException {
        // The child's output goes to this JVM's own console streams.
        LaunchedProcess process = start(createMonitoredLauncher(), new PrintStreamMessage(System.out), new PrintStreamMessage(System.err));
        int exitCode = process.waitFor();
        // This closes the port and connections only after the process has ended.
        close();
        logInfo("Monitored application exited with code " + exitCode);
        // Bootstrap.EXIT_APPLIED_UPDATE also counts as a request to restart.
        return exitCode == EXIT_RESTART || exitCode == Bootstrap.EXIT_APPLIED_UPDATE;
    }

    /** The launcher of the monitored application, from the launch file, always in a new JVM. */
    public static Launcher createMonitoredLauncher() throws IOException {
        Launcher launcher = new LauncherBuilder(getLaunchFile()).createLauncher(MONITORED_APP_PREFIX);
        // A new process is always used, whatever the launch file says.
        launcher.setLaunchNewProcess(true);
        return launcher;
    }

    /**
     * Opens the transport port on the loopback address, hands it to the application and starts it.
     */
    public LaunchedProcess start(Launcher launcher, MessageBuffer output, MessageBuffer errors) throws IOException, LaunchException {
        // Port 0 lets the system choose a free port. Binding to loopback means only local
        // processes can connect. The backlog is 10.
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // This is added before launching so the child sees the port as a system property.
        launcher.addVmArg("-D" + TRANSPORT_PORT_PROPERTY + "=" + serverSocket.getLocalPort());
        // The socket is already listening, so a connection made before this thread runs waits in
        // the backlog.
        Thread acceptor = new Thread(this::acceptConnections, "Launcher transport");
        // The thread is a daemon so it never keeps this JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return launcher.launchProcess(output, errors);
    }

    public int getTransportPort() {
        // Returns -1 before start() has been called.
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** True once the application announced its start. */
    public boolean isServerStarted() { return serverStarted; }

    /** Sends a command (a TransportMessage name) to the application's listening connection. */
    public void sendCommand(TransportMessage command) throws IOException {
        Transport transport;
        synchronized (connections) {
            if (connections.isEmpty())
                throw new IOException("The monitored application is not connected");
            // Index 0 is the connection that most recently announced the start.
            transport = connections.get(0);
        }
        // The command is sent outside the lock, so a slow send does not hold up the reader
        // threads.
        command.send(transport);
    }

    public void close() {
        try {
            // Closing the socket ends acceptConnections through a SocketException.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            // Each reader ends when its transport closes. Its later remove finds nothing, since
            // the list has been cleared.
            for (Transport t : connections) t.close();
            connections.clear();
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                // This blocks until a connection arrives or close() closes the socket.
                Socket socket = serverSocket.accept();
                Transport transport = new Transport(socket);
                // One reader thread per connection. It closes its transport when it ends.
                Thread reader = new Thread(() -> readMessages(transport), "Launcher transport reader");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (SocketException closed) {
            // the port was closed
        } catch (IOException e) {
            logError("Launcher transport failed", e);
        }
    }

    private void readMessages(Transport transport) {
        try {
            while (true) {
                String message = transport.readMessage();
                if (TransportMessageCoreStart.NAME.equals(message)) {
                    // the connection that announced the start is the one the server listens on
                    synchronized (connections) {
                        connections.add(0, transport);
                    }
                    // This is set after the connection is registered, so sendCommand can succeed
                    // once it is true.
                    serverStarted = true;
                    logInfo("Monitored application started");
                } else {
                    logInfo("Monitored application: " + message);
                }
            }
        } catch (IOException e) {
            // connection closed by the application
        } finally {
            synchronized (connections) {
                // This also runs for connections that never announced a start; removing them is
                // then a no-op.
                connections.remove(transport);
            }
            transport.close();
        }
    }

    /** Writes a process's output to a print stream. */
    public static class PrintStreamMessage implements MessageBuffer {
        private final PrintStream stream;

        public PrintStreamMessage(PrintStream stream) {
            this.stream = stream;
        }

        public void append(char c) {
            stream.print(c);
            // Flushing at each line end makes the child's output appear line by line.
            if (c == '\n') stream.flush();
        }
    }

    // ------------------------------------------------------------------ static helpers

    /** The launch file this JVM was started with. */
    public static File getLaunchFile() throws FileNotFoundException {
        String path = System.getProperty(Bootstrap.PROP_LOCATION);
        if (path == null)
            throw new FileNotFoundException("No launch file: system property " + Bootstrap.PROP_LOCATION + " is not set");
        File file = new File(path);
        if (!file.exists())
            throw new FileNotFoundException("Launch file " + file.getAbsolutePath() + " does not exist");
        return file;
    }

    /** The monitored application's JVM settings. */
    public static Configuration loadConfiguration() throws IOException {
        return new LauncherBuilder(getLaunchFile()).loadConfiguration(MONITORED_APP_PREFIX);
    }

    public static void saveConfiguration(Configuration configuration) throws IOException {
        new LauncherBuilder(getLaunchFile()).saveConfiguration(configuration);
    }

    /**
     * A launcher for a mode of the launch file (keys "cjgreen.&lt;mode&gt;."), with the given
     * arguments (split at white space) after the mode's own.
     */
    public static Launcher createLauncher(String mode, String arguments) throws IOException, LaunchException {
        // For example, mode "x" reads the keys that start with "cjgreen.x.".
        String prefix = "cjgreen." + mode + ".";
        LauncherBuilder builder = new LauncherBuilder(getLaunchFile());
        Launcher launcher = builder.createLauncher(prefix);
        // No main class under the prefix means the launch file does not define the mode.
        if (launcher.getMainClass() == null)
            throw new LaunchException("Launch file " + getLaunchFile() + " has no mode \"" + mode + "\"");
        // These are appended, so the mode's own arguments stay first.
        launcher.getArguments().addAll(LauncherBuilder.getTokenizedValues(arguments));
        return launcher;
    }

    /**
     * Runs "&lt;java.home&gt;/bin/&lt;vmName&gt; -jar &lt;jar&gt; &lt;programArgs&gt;" and waits.
     *
     * @param output receives the child's standard output (may be null)
     * @param errors receives the child's standard error (may be null; may be the same buffer)
     * @return the child's exit code
     */
    public static int execVMForJar(String vmName, String jar, String programArgs, StringBuffer output, StringBuffer errors) throws LaunchException, IOException, InterruptedException {
        Launcher launcher = new Launcher();
        launcher.setProcessName(vmName);
        launcher.setMainJar(jar);
        launcher.setLaunchNewProcess(true);
        launcher.setArguments(LauncherBuilder.getTokenizedValues(programArgs));
        // Each buffer gets its own wrapper. Passing the same buffer for both mixes the two streams
        // in it.
        LaunchedProcess process = launcher.launchProcess(output == null ? null : new MessageBuffers.StringMessage(output),
                errors == null ? null : new MessageBuffers.StringMessage(errors));
        return process.waitFor();
    }

    /**
     * Pumps a started process's output into the buffers (null drops it) and waits for its end.
     *
     * @return the exit code
     */
    public static int pumpProcessAndBlock(Process process, MessageBuffer output, MessageBuffer errors) throws InterruptedException {
        // The process is already running, so only its streams are pumped here.
        return new LaunchedProcess(process, null, output, errors).waitFor();
    }

    public static void logInfo(String message) {
        log(message, null, System.out);
    }

    public static void logError(String message) {
        log(message, null, System.err);
    }

    public static void logError(String message, Throwable throwable) {
        log(message, throwable, System.err);
    }

    private static void log(String message, Throwable throwable, PrintStream fallback) {
        // Each message is prefixed with the current time in Date's default format.
        String text = new Date() + " " + message;
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            // The stack trace follows the message on its own line.
            text = text + FileLogger.LINE_SEPARATOR + trace;
        }
        // Every message goes through Bootstrap. The launcher log file receives an additional copy.
        Bootstrap.log(text);
        try {
            FileLogger logger = FileLogger.getLogger(FileLogger.LAUNCHER);
            logger.println(text);
            logger.flush();
        } catch (IOException | RuntimeException | LinkageError e) {
            fallback.println(text);
        }
    }
}
