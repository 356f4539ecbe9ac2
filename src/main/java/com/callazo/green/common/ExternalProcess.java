package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Runs an outside program, collecting what it prints (standard output and error together).
 * A program that cannot be started is traced and counts as finished with no output.
 */
public class ExternalProcess
{
    private static final CJTrace trace = new CJTrace(ExternalProcess.class);

    private final String[] command;
    private final StringBuffer output = new StringBuffer();
    private Process process;
    private Thread reader;
    private IOException startFailure;

    public ExternalProcess(String[] command)
    {
        // Copied, so later changes to the caller's array do not reach the command.
        this.command = command.clone();
    }

    /** Starts the program (once). */
    public synchronized void start()
    {
        // A second start does nothing, even after a failed first one.
        if (process != null || startFailure != null)
            return;
        try
        {
            ProcessBuilder builder = new ProcessBuilder(command);
            // One stream for both outputs, so one reader thread is enough and no unread pipe can
            // fill up and block the program.
            builder.redirectErrorStream(true);
            process = builder.start();
            // Closed input gives the program end of file at once, so a program reading input does
            // not wait forever.
            process.getOutputStream().close();
        }
        catch (IOException e)
        {
            // The process stays null, so waitFor returns -1 and stop does nothing.
            startFailure = e;
            trace.error("Cannot start " + command[0], e);
            return;
        }
        final InputStream in = process.getInputStream();
        reader = new Thread(new Runnable()
        {
            public void run()
            {
                char[] buf = new char[4096];
                // Decoded in this JVM's default charset.
                try (Reader r = new InputStreamReader(in, Charset.defaultCharset()))
                {
                    int n;
                    while ((n = r.read(buf)) != -1)
                        output.append(buf, 0, n);
                }
                catch (IOException e)
                {
                    // the process ended or was stopped
                }
            }
        }, "ExternalProcess " + command[0]);
        // A daemon, so a reader left running does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits for the program to end; its exit code, or -1 if it could not start. */
    public int waitFor() throws InterruptedException
    {
        Process p;
        Thread r;
        // Waiting happens outside the lock, so start and isRunning do not block meanwhile.
        synchronized (this)
        {
            p = process;
            r = reader;
        }
        // Before start, or after a failed start.
        if (p == null)
            return -1;
        int code = p.waitFor();
        // Joining the reader makes getOutput complete once waitFor returns.
        r.join();
        return code;
    }

    /** Ends the program and waits until it has ended. */
    public void stop() throws InterruptedException
    {
        Process p;
        synchronized (this)
        {
            p = process;
        }
        if (p == null)
            return;
        p.destroy();
        // Returns only after the process has ended and its output has been read.
        waitFor();
    }

    public synchronized boolean isRunning()
    {
        return process != null && process.isAlive();
    }

    /** What the program has printed so far. */
    public String getOutput()
    {
        return output.toString();
    }

    /** Why the program could not be started, or null. */
    public synchronized IOException getStartFailure()
    {
        return startFailure;
    }
}
