package com.callazo.green.common.salamander.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class to start an external process
 *
 * This class creates an Operating System process from a command and its arguments and reports
 * its output to a {@link ProcessStatus}. Additionally the string notification
 * {@link #sendString(String)} allows signaling the process.
 */
public class ExternalProcessLauncher {
    /**
     * Bytes read per poll; a longer message from the child arrives as several receiveMessage
     * calls.
     */
    private static final int INPUT_BUFFER_SIZE = 1000;
    private ProcessStatus status;

    // child process
    private Process childProcess;

    // input stream
    private DataInputStream childProcessInputStream;

    // output stream
    private DataOutputStream childProcessOutputStream;

    /**
     * A provider for messages received
     */
    public interface ProcessStatus {
        void processStartingUp();

        void processRunning();

        void processShuttingDown();

        /**
         * @param exitValue the exit code returned from the process
         */
        void processTerminated(int exitValue);

        /**
         * The process is releasing an event message
         * @param message message string
         */
        void receiveMessage(String message);
        void receiveError(String e);
        void receiveTrace(String t);

        /**
         * Report a heartbeat signal. This may be done frequently.
         * @return true if {@link #processRunning()} should be reported
         */
        boolean reportHeartBeat();
    }

    /**
     * An interface describing the configuration of the JVM to launch;
     */
    public interface VMParameters {
        String getJrePath();

        String getInitialHeapSize();

        String getMaxHeapSize();

        String getClassPath();

        String getMainClass();

        String getMainArgs();
    }

    /**
     * Reports an exception.
     */
    @SuppressWarnings("unused")
    public class ReportChildProcessException extends Exception {
        public ReportChildProcessException() {
            super();
        }

        public ReportChildProcessException(String s) {
            super(s);
        }
    }

    /**
     * Provide the class with a ProcessStatus message receiver and configure for processing.
     */
    public ExternalProcessLauncher(ProcessStatus output) {
        this.status = output;
    }

    /**
     * Start the configured external process
     */
    public void runJavaApp(VMParameters vmParameters) {
        // Each getter supplies one whole argument, so the heap values must already include their
        // JVM flag, and getMainArgs is passed as one argument even if it holds spaces.
        String[] command = {
                vmParameters.getJrePath(),
                vmParameters.getInitialHeapSize(),
                vmParameters.getMaxHeapSize(),
                "-classpath",
                vmParameters.getClassPath(),
                vmParameters.getMainClass(),
                vmParameters.getMainArgs(),
        };

        run(command);
    }

    /**
     * Start the process and report its output until it exits.
     */
    public void run(String[] callAndArgs) {
        // here is where we will start the main process
        try {
            // If start fails the error is reported and childProcess stays null, so the loop below
            // never runs.
            childProcess = new ProcessBuilder(callAndArgs)
                    .redirectErrorStream(true)
                    .start();

            // put childProcess output stream into buffer input stream then
            // we'll wrap that inside a data input stream
            childProcessInputStream =
                    new DataInputStream(new BufferedInputStream(childProcess.getInputStream()));

            // put the child process outputstream into the buffered stream,
            // and wrap that inside our data output stream
            childProcessOutputStream =
                    new DataOutputStream(new BufferedOutputStream(childProcess.getOutputStream()));
        } catch (IOException e) {
            status.receiveError("Can't start child process " + e.getMessage());
        }

        // -1 means no data has been read
        int nread = -1;
        // Busy polls: each pass checks the exit value, which also reports the termination once the
        // child has exited.
        while (isChildProcessStillRunning()) {
            if (status.reportHeartBeat()) {
                status.processRunning();
            }
            // data from the service is simple string arrays, so we'll convert the message
            // to a string.
            byte[] buffer = new byte[INPUT_BUFFER_SIZE];

            try {
                // read from the data input stream, messages are created as string
                nread = childProcessInputStream.read(buffer);
            } catch (IOException io) {
                status.receiveError("IO error - " + io.getMessage());
            }

            // Bytes are decoded with the platform default charset and trimmed, so leading and
            // trailing whitespace in a message is lost.
            if (nread != -1) {
                // we have data, so let's build it into a string
                String result = new String(buffer, 0, nread).trim();

                // pass the result on to the status receiver
                status.receiveMessage(result);
            }
        }
    }

    /**
     * Returns false if the child process has exited or was never started.
     * Reports the exit value to the upper application each time it is checked.
     *
     * @return true/false
     */
    private boolean isChildProcessStillRunning() {
        if (childProcess != null) {
            try {

                // exitValue throws IllegalThreadStateException while the child is still running,
                // which is how liveness is detected.
                int exitValue = childProcess.exitValue();
                status.processTerminated(exitValue);
                return false;
            } catch (IllegalThreadStateException i) {
                if (status.reportHeartBeat()) {
                    status.processRunning();
                }
                // Heartbeat can be reported twice per loop pass, here and in run.
                return true;
            }
        }
        return false;
    }

    /**
     * Send a string notification to a running process
     *
     * @param signalString a command
     */
    public void sendString(String signalString) {

        // does the child process exist, and is it running.
        if (isChildProcessStillRunning()) {
            try {
                // writeBytes keeps only the low byte of each char, so the text should be
                // single-byte characters.
                childProcessOutputStream.writeBytes(signalString);
                childProcessOutputStream.flush();
                // Only reported after flush succeeds, so the child has been handed the bytes.
                status.receiveMessage("sent " + signalString + " to process\n");
            } catch (IOException e) {
                status.receiveError("Can't send " + signalString + " to process");
            }
        }
    }
}
