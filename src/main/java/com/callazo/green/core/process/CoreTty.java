package com.callazo.green.core.process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Controlling terminal of a shell process: the line input (with echo, editing and history), the
 * output, and the process in the foreground. The terminal of the init process has no input and
 * writes to the server's console.
 */
public class CoreTty
{
    private final CoreReader in;
    private final CoreWriter out;
    private final CoreBufferedReader reader;
    private volatile CoreProcess controlledProcess;

    /** The console terminal: no input, output to the current System.out. */
    public CoreTty()
    {
        this(new CoreReader(new ByteArrayInputStream(new byte[0]), "console"),
             new CoreWriter(new ConsoleStream(), "console", CoreWriter.Type.TEXT));
    }

    public CoreTty(CoreReader in, CoreWriter out)
    {
        this.in = in;
        this.out = out;
        out.setIsTty(true);
        this.reader = new CoreBufferedReader(in, new CoreTerminalLineDiscipline(in, out));
    }

    public CoreBufferedReader getReader()
    {
        return reader;
    }

    public CoreWriter getWriter()
    {
        return out;
    }

    /** @return the previous echo setting */
    public boolean setEcho(boolean onOrOff)
    {
        return reader.setEcho(onOrOff);
    }

    public boolean getEcho()
    {
        return reader.getEcho();
    }

    /** The process now in the foreground of this terminal. */
    public void setControlledProcess(CoreProcess process)
    {
        controlledProcess = process;
    }

    public CoreProcess getControlledProcess()
    {
        return controlledProcess;
    }

    /** Where the user of this terminal is; the console is local. */
    public String getSourceAddress()
    {
        return "local";
    }

    public void close()
    {
        in.close();
        out.close();
    }

    /** Writes to whatever System.out is at the time, so output taps set later still see it. */
    private static class ConsoleStream extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
            System.out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            System.out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException
        {
            System.out.flush();
        }

        @Override
        public void close()
        {
            // the console stays open
        }
    }
}
