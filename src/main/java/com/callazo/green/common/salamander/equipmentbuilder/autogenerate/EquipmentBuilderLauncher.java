/*
 * Starts, drives and stops a separate equipment builder server process over short loopback socket
 * connections. startServer launches the JVM, polls with ping until it answers, then sends START
 * and relays status lines until CONTINUE; only after that is the state STARTED. render, addLibrary
 * and the SAL connection requests each open a fresh Connection, whose constructor performs the
 * CONNECT/READY handshake, and close it in a finally block. The state, port and process are shared
 * by all of these: requests need STARTED or STARTING, and shutdown sends STOP, waits up to 30
 * seconds for the JVM and then kills it.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.MessageBuffer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Runs the equipment builder server (com.callazo.equipmentbuilder.autogenerate.EquipmentBuilderServer)
 * in its own JVM and talks to it on a loopback port. Every request is one connection: the client
 * sends "CONNECT" and waits for "READY", then sends the request name; request and response
 * documents are single lines of XML, and lines before the closing "CONTINUE" are status messages.
 * <p>
 * The server's JVM is the launch file's mode "equipmentbuilder" when the launch file has one, else
 * this JVM's class path.
 */
public class EquipmentBuilderLauncher
{
    private static final CJTrace trace = new CJTrace(EquipmentBuilderLauncher.class);

    public static final String SERVER_CLASS = "com.callazo.equipmentbuilder.autogenerate.EquipmentBuilderServer";
    public static final String LAUNCH_MODE = "equipmentbuilder";

    static final String CONNECT = "CONNECT";
    static final String PING = "PING";
    static final String START = "START";
    static final String STOP = "STOP";
    static final String RENDER = "RENDER";
    static final String ADD_LIBRARY = "ADD_LIBRARY";
    static final String OPEN_CONNECTION = "OPEN_CONNECTION";
    static final String CLOSE_CONNECTION = "CLOSE_CONNECTION";
    static final String READY = "READY";
    static final String DENY = "DENY";
    static final String BUSY = "BUSY";
    static final String CONTINUE = "CONTINUE";
    static final String BYE = "BYE";
    static final String SUCCESS = "SUCCESS";

    public enum State { STOPPED, STARTING, STARTED, STOPPING }

    /**
     * Volatile because getState and checkStarted read it without the lock that startServer and
     * shutdown hold while changing it.
     */
    private volatile State state = State.STOPPED;
    private int port;
    private LaunchedProcess process;
    /**
     * 180000 ms is three minutes for the server to answer a ping after launch; waitForServer
     * reports it in whole seconds.
     */
    private long startTimeoutMillis = 180000;
    /**
     * Socket read timeout for every connection, 600000 ms or ten minutes, which bounds the wait
     * for each single line, including gaps between render status lines.
     */
    private int readTimeoutMillis = 600000;

    public State getState() { return state; }

    public int getPort() { return port; }

    public void setStartTimeoutMillis(long millis) { startTimeoutMillis = millis; }

    public void setReadTimeoutMillis(int millis) { readTimeoutMillis = millis; }

    /**
     * Starts the server on the port and waits until its services are up.
     * @throws CJException when it does not start (the server is then stopped again)
     */
    public synchronized void startServer(int port, EquipmentBuilderObserver observer) throws CJException
    {
        // Only a stopped launcher can start; a call while STARTING or STARTED throws instead of
        // launching a second JVM on the port.
        if (state != State.STOPPED)
            throw new IllegalStateException("Equipment builder is " + state);
        this.port = port;
        state = State.STARTING;
        observer.startingUp();
        try
        {
            // Standard output lines go only to the trace at detail level; standard error lines go
            // to the observer as errors (see LineMessage).
            process = createServerLauncher(port).launchProcess(new LineMessage(observer, false), new LineMessage(observer, true));
            // The process must already be assigned, since waitForServer checks on every poll that
            // it is still alive.
            waitForServer(observer);
            Connection c = connect();
            try
            {
                // The server replies BUSY, streams startup status lines and ends with CONTINUE;
                // readStatusUntilContinue relays those lines to the observer.
                c.send(START);
                c.expect(BUSY);
                c.readStatusUntilContinue(observer);
            }
            finally
            {
                c.close();
            }
            state = State.STARTED;
            observer.startupComplete();
        }
        catch (IOException | LaunchException | RuntimeException e)
        {
            // Any failure, including a server that exited or never answered, forcibly ends the
            // launched JVM and resets the state, so startServer can be called again.
            killServer();
            state = State.STOPPED;
            throw new CJException("Equipment builder failed to start: " + e.getMessage(), e);
        }
    }

    /** Asks the server to stop and waits for its JVM to end; a server that does not, is ended. */
    public synchronized void shutdown(EquipmentBuilderObserver observer)
    {
        if (state == State.STOPPED)
            return;
        state = State.STOPPING;
        observer.shuttingDown();
        try
        {
            // A failed STOP exchange is only reported to the observer; the process is still waited
            // on and killed if needed.
            Connection c = connect();
            try
            {
                c.send(STOP);
                c.expect(BYE);
            }
            finally
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            observer.receiveError("Equipment builder did not take the stop request: " + e.getMessage());
        }
        if (process != null)
        {
            try
            {
                // waitFor returns false if the JVM is still running after 30 seconds, which leads
                // to a forced kill.
                if (!process.getProcess().waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
                    killServer();
            }
            catch (InterruptedException e)
            {
                killServer();
                Thread.currentThread().interrupt();
            }
        }
        process = null;
        state = State.STOPPED;
        observer.shutdownComplete();
    }

    /** Renders the request; the status messages on the way go to the observer. */
    public GeneratedEquipment render(ClientRequest request, EquipmentBuilderStatusObserver observer) throws CJException
    {
        // The request travels as one XML line, and the single response line is parsed into the
        // result.
        String response = exchangeDocument(RENDER, request.asXmlLine(), observer);
        return new GeneratedEquipment(EquipmentBuilderResponse.loadResponseString(response));
    }

    /**
     * Installs a SAL library in the server's library folder.
     * @return true when it was installed; false when it is invalid or an equal or newer version is
     * already there
     */
    public boolean addLibrary(String libraryPath, Locale locale, boolean overrideLatest, EquipmentBuilderStatusObserver observer) throws CJException
    {
        Element root = SalamanderUtility.createDocument("request");
        SalamanderUtility.writeProperty(root, "library-path", libraryPath);
        SalamanderUtility.writeProperty(root, "locale", locale == null ? "" : locale.toString());
        SalamanderUtility.writeProperty(root, "override-latest-version", overrideLatest);
        // Only an exact SUCCESS response line counts as installed; any other response returns
        // false.
        return SUCCESS.equals(exchangeDocument(ADD_LIBRARY, ClientRequest.toLine(root), observer));
    }

    public void openSalFileConnection() throws CJException
    {
        simpleRequest(OPEN_CONNECTION);
    }

    public void closeSalFileConnection() throws CJException
    {
        simpleRequest(CLOSE_CONNECTION);
    }

    /** True when the server answers. */
    public boolean ping()
    {
        try
        {
            Connection c = connect();
            try
            {
                c.send(PING);
                // The constructor has already done the CONNECT/READY handshake, so a second READY
                // answers the PING; end of stream gives null and thus false.
                return READY.equals(c.read());
            }
            finally
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            // Any I/O failure, including a refused connection while the server is still starting,
            // means no answer; waitForServer relies on this to keep polling.
            return false;
        }
    }

    private void simpleRequest(String request) throws CJException
    {
        checkStarted();
        try
        {
            Connection c = connect();
            try
            {
                c.send(request);
                String answer = c.read();
                // Any answer other than READY, including null when the server closes the
                // connection, becomes a CJException naming the request and answer.
                if (!READY.equals(answer))
                    throw new CJException("Equipment builder refused " + request + ": " + answer);
            }
            finally
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            throw new CJException("Equipment builder request " + request + " failed: " + e.getMessage(), e);
        }
    }

    private String exchangeDocument(String request, String document, EquipmentBuilderStatusObserver observer) throws CJException
    {
        checkStarted();
        try
        {
            Connection c = connect();
            try
            {
                c.send(request);
                // The order is fixed: request name, CONTINUE from the server, the document line,
                // status lines up to a second CONTINUE, then one response line.
                c.expect(CONTINUE);
                c.send(document);
                // The CJException for a cancel bypasses the IOException handler below; the finally
                // still closes the socket.
                if (!c.readStatusUntilContinue(observer))
                    throw new CJException("Equipment builder request " + request + " was cancelled");
                String response = c.read();
                // End of stream here is turned into an IOException so it is reported like other
                // transport failures.
                if (response == null)
                    throw new IOException("no response");
                return response;
            }
            finally
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            throw new CJException("Equipment builder request " + request + " failed: " + e.getMessage(), e);
        }
    }

    private void checkStarted()
    {
        // STARTING is accepted as well as STARTED; STOPPED and STOPPING throw
        // IllegalStateException.
        if (state != State.STARTED && state != State.STARTING)
            throw new IllegalStateException("Equipment builder is " + state);
    }

    private Launcher createServerLauncher(int port) throws IOException, LaunchException
    {
        Launcher launcher = null;
        try
        {
            // The port is the single program argument passed to the launch file's equipmentbuilder
            // mode.
            launcher = MonitoredLauncher.createLauncher(LAUNCH_MODE, Integer.toString(port));
        }
        catch (IOException | LaunchException e)
        {
            // no launch file, or no equipment builder mode in it
        }
        // The fallback runs the server class on this JVM's class path with the port as its only
        // argument and AWT in headless mode.
        if (launcher == null)
        {
            launcher = new Launcher();
            launcher.setName("Equipment Builder");
            launcher.setMainClass(SERVER_CLASS);
            List<String> classPath = new ArrayList<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
            launcher.setClassPath(classPath);
            launcher.addArguments(Integer.toString(port));
            // Passes this JVM's launch file location on to the child when that system property is
            // set.
            String launchFile = System.getProperty(com.callazo.Bootstrap.PROP_LOCATION);
            if (launchFile != null)
                launcher.addVmArg("-D" + com.callazo.Bootstrap.PROP_LOCATION + "=" + launchFile);
            launcher.addVmArg("-Djava.awt.headless=true");
        }
        // Set for both the configured and the fallback launcher, so the server always runs in a
        // separate process.
        launcher.setLaunchNewProcess(true);
        return launcher;
    }

    private void waitForServer(EquipmentBuilderObserver observer) throws IOException
    {
        // Example: with the default 180000 ms and 250 ms sleeps between pings the server gets
        // several hundred tries; the timeout message then says "within 180 s", whole seconds by
        // integer division.
        long end = System.currentTimeMillis() + startTimeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            // A dead process fails at once with its exit code instead of polling until the
            // deadline.
            if (!process.getProcess().isAlive())
                throw new IOException("Equipment builder server exited with code " + process.getProcess().exitValue());
            if (ping())
                return;
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the equipment builder");
            }
        }
        throw new IOException("Equipment builder did not answer on port " + port + " within " + startTimeoutMillis / 1000 + " s");
    }

    private void killServer()
    {
        if (process != null)
            process.getProcess().destroyForcibly();
    }

    private Connection connect() throws IOException
    {
        // Each call opens a new socket to the current port; no connection is reused between
        // requests.
        return new Connection(port, readTimeoutMillis);
    }

    /** One request connection. */
    private static final class Connection
    {
        private final Socket socket;
        private final BufferedReader reader;
        private final PrintWriter writer;

        Connection(int port, int readTimeoutMillis) throws IOException
        {
            socket = new Socket();
            // Loopback only, with a 5000 ms limit on establishing the connection.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
            socket.setSoTimeout(readTimeoutMillis);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // A constructed Connection is always past the handshake; a wrong or missing reply
            // throws from the constructor.
            send(CONNECT);
            expect(READY);
        }

        void send(String line)
        {
            writer.println(line);
            writer.flush();
        }

        String read() throws IOException
        {
            return reader.readLine();
        }

        void expect(String answer) throws IOException
        {
            String line = read();
            if (!answer.equals(line))
                throw new IOException("expected " + answer + " but got " + line);
        }

        /**
         * Passes lines to the observer until "CONTINUE".
         * @return false when the observer cancelled
         */
        boolean readStatusUntilContinue(EquipmentBuilderStatusObserver observer) throws IOException
        {
            String line;
            while ((line = read()) != null)
            {
                if (CONTINUE.equals(line))
                    return true;
                // Without an observer, status lines are read and dropped and cancellation is never
                // checked.
                if (observer != null)
                {
                    observer.receiveStatus(line);
                    if (observer.hasCancelled())
                    {
                        observer.operationHasBeenCanceled();
                        return false;
                    }
                }
            }
            // The stream ending before CONTINUE is an error, not a normal end.
            throw new IOException("connection closed");
        }

        void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /** Hands the server JVM's output, line by line, to the observer. */
    private static final class LineMessage implements MessageBuffer
    {
        private final EquipmentBuilderObserver observer;
        private final boolean error;
        private final StringBuilder line = new StringBuilder();

        LineMessage(EquipmentBuilderObserver observer, boolean error)
        {
            this.observer = observer;
            this.error = error;
        }

        public synchronized void append(char c)
        {
            // One line is delivered per newline; carriage returns are dropped, so CRLF and LF
            // output give the same lines, and text after the last newline stays buffered.
            if (c == '\n')
            {
                String text = line.toString();
                line.setLength(0);
                if (error)
                    observer.receiveError(text);
                else if (trace.detail)
                    trace.info(text);
            }
            else if (c != '\r')
            {
                line.append(c);
            }
        }
    }
}
