package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Trace listener that writes every message, one line each (errors marked), to a file. The file
 * is overwritten when the listener is made.
 */
public class FileWriterTraceListener implements CJTrace.Listener
{
    private final File file;
    private final PrintWriter writer;

    public FileWriterTraceListener(File file) throws IOException
    {
        this.file = file;
        // FileOutputStream truncates an existing file. UTF-8 is used whatever the platform default
        // is.
        writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Synchronized so lines and stack traces of concurrent messages do not interleave.
     */
    public synchronized void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
    {
        writer.println(time + (isError ? " ERROR " : " ") + traceFor.getClassName() + ": " + msg);
        if (t != null)
            t.printStackTrace(writer);
        // Flushed per message so the file stays current if the process stops abruptly.
        writer.flush();
    }

    public synchronized void close()
    {
        writer.close();
    }
}
