/*
 * Keeps one background process that listens on a TCP port and starts a login prompt for each
 * connection, with that connection as the prompt's terminal. doCreateTelnetd execs this class with
 * the argument "run" and keeps the process in a static field. In that mode main installs a
 * child-exit handler and blocks in startDaemon, which binds the port, retrying until it succeeds,
 * and then loops on accept. The "start" and "stop" commands run as separate invocations that act
 * on the static instance. Stopping closes the daemon's streams and its server socket, which ends
 * the accept loop, then waits for its thread and clears the field.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreSignal;
import com.callazo.green.core.process.CoreSignalHandler;
import com.callazo.green.core.process.CoreTelnetTty;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Telnetd extends CoreProcess {
	private final static CJTrace trace = new CJTrace(Telnetd.class);

    public final static CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 105;
        info.description = "Starts/stops 'telnet' connection to console.";
        info.usage = "telnetd [start/stop] (defaults to 'start')";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    private ServerSocket serverSocket;
    /**
     * The running daemon process, or null when none exists; doCreateTelnetd, isTelnetAvailable and
     * "stop" all read it.
     */
    private static Telnetd telnetd;

    public static void createTelnetdNoDevCheck() {
        doCreateTelnetd();
    }

    /**
     * Starts the daemon only in developer products; createTelnetdNoDevCheck skips this check.
     */
    public static void createTelnetd() {
        if (CJProduct.isDeveloper())
            doCreateTelnetd();
    }

    /**
     * Returns early if a daemon already exists, so repeated calls never bind a second listener.
     * Exec failures are only logged and leave the field null.
     */
    private static void doCreateTelnetd() {
        if (Telnetd.telnetd != null) {
            return;
        }
        try {
            String[] startArgs = {"telnetd", "run"};
            Telnetd.telnetd = (Telnetd) init.exec(Telnetd.class.getName(), startArgs, null);
        } catch (CoreProcessNotFoundException e) {
            trace.error("telnetd CoreProcessNotFoundException " + e);
        } catch (CoreProcessCreationException e) {
            trace.error("telnetd CoreProcessCreationException" + e);
        } catch (InterruptedException e) {
            trace.error("telnetd InterruptedException " + e);
        }
        if (Telnetd.telnetd == null) {
            trace.error("telnetd failed to find telnetd process");
        }
    }

    public static boolean isTelnetAvailable() {
        return Telnetd.telnetd != null;
    }

    @Override
    public int main() {
        String cmd;

        // args[0] holds the command name, as in {"telnetd", "run"}, so with no further argument
        // the command is "start".
        if (args.length <= 1) {
            cmd = "start";
        } else {
            cmd = args[1];
        }
        // "run" is the mode that doCreateTelnetd execs; this call does not return until the accept
        // loop ends.
        if (cmd.equals("run")) {
            // signal 4: a child process exited
            setHandler(4, new CoreSignalHandler() {
                @Override
                public int handle(CoreSignal signal) {
                    if(trace.detail){
                        trace.info("telnetd got child exit signal - closing socket");
                    }
                    ((CoreProcess) signal.getParameter()).ctty.close();
                    return 0;
                }
            });
            int telnetPort = Core.getIntProperty("telnet.port", 47808);
            startDaemon(telnetPort);
        } else if (cmd.equals("start")) {
            doCreateTelnetd();
            stdout.println("Telnet daemon is running");
        } else if (cmd.equals("stop")) {
            // Acts on the static daemon instance, not on this process, which is a separate "stop"
            // invocation.
            if (Telnetd.telnetd != null) {
                doStop();
                stdout.println("Telnet daemon stopped. Existing connection may still be active.");
            } else {
                stdout.println("Telnet daemon isn't running");
            }
        } else {
            stderr.println("invalid argument");
            return (2);
        }
        return (0);
    }

    /**
     * Closing the daemon's server socket in stopDaemon makes its blocked accept throw and end the
     * loop. join then waits for that thread, and clearing the field lets a later "start" create a
     * new daemon.
     */
    private void doStop() {
        telnetd.getStdin().close();
        telnetd.getStdout().close();
        telnetd.getStderr().close();
        telnetd.stopDaemon();
        Telnetd.telnetd = null;
    }

    private void startDaemon(int telnetPort) {
        // Retries until the port can be bound, sleeping 15 seconds between tries; an interrupt
        // only shortens the wait.
        while (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(telnetPort);
            } catch (IOException e) {
                if (trace.general) {
                    trace.error("Could not open socket on port " + telnetPort + ".  Will retry in 15 seconds.", e);
                }
                try {
                    sleep(15000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        if (trace.general) {
            trace.info("telnetd is listening for connections on port " + telnetPort);
        }
        try {
            // The loop leaves only through an IOException, such as the one accept throws once
            // stopDaemon closes the socket.
            while (true) {
                Socket socket = serverSocket.accept();
                if (trace.general) {
                    trace.info("spawning a telnet process for "
                            + socket.getInetAddress()
                    );
                }
                try {
                    // Each connection gets its own "loginprompt" child. The terminal and all three
                    // streams are set before start, so the prompt reads and writes over the socket
                    // from its first step. A spawn failure is logged and the loop keeps accepting.
                    CoreProcess child = exec("loginprompt", null, null, 1);
                    child.ctty = new CoreTelnetTty(socket);
                    child.stdin = child.ctty.getReader();
                    child.stdout = child.ctty.getWriter();
                    child.stderr = child.ctty.getWriter();

                    child.start();
                } catch (Exception e) {
                    if (trace.general) {
                        trace.error("LoginPrompt spawn failed: ", e);
                    }
                }
            }
        } catch (IOException e) {
            if (trace.general) {
                trace.error("error: ", e);
            }
        } finally {
            // Clearing the field on exit lets a later startDaemon bind the port again.
            serverSocket = null;
        }
    }

    private void stopDaemon() {
        try {
            serverSocket.close();
            try {
                join();
            } catch (InterruptedException ignored) {
            }
        } catch (IOException e) {
            if (trace.general) {
                trace.error("error: ", e);
            }
        } finally {
            serverSocket = null;
        }
    }
}
