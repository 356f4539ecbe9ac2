package com.callazo.green.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies everything the program writes to System.out and System.err to the writers added as
 * "out taps" (log files, a console window), besides the original streams. The streams are
 * replaced when the single instance is first asked for. A tap that fails is dropped.
 */
public class IOStreamTap
{
    private static IOStreamTap instance;

    /**
     * Copy-on-write, so taps can be added, removed or dropped while another thread is writing. The
     * loops below run over a snapshot and never see a ConcurrentModificationException.
     */
    private final List<Writer> outTaps = new CopyOnWriteArrayList<Writer>();
    /**
     * Set only while this thread copies to the taps. Output a tap itself prints then reaches the
     * console but is not copied again.
     */
    private final ThreadLocal<Boolean> writing = new ThreadLocal<Boolean>();
    private final Charset charset = Charset.defaultCharset();

    /**
     * Synchronized so that two first callers cannot both install. A second install would wrap the
     * tee in another tee, and every write would reach the taps twice.
     */
    public static synchronized IOStreamTap getInstance()
    {
        if (instance == null)
        {
            instance = new IOStreamTap();
            instance.install();
        }
        return instance;
    }

    private IOStreamTap()
    {
    }

    private void install()
    {
        try
        {
            // Autoflush on. The same charset encodes here and decodes in copyToTaps, so the taps
            // get the text as it was printed. The name comes from an existing Charset, so the
            // catch is not expected to run.
            System.setOut(new PrintStream(new TeeStream(System.out), true, charset.name()));
            System.setErr(new PrintStream(new TeeStream(System.err), true, charset.name()));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void addOutTap(Writer tap)
    {
        // Null and a tap that is already present are ignored, so no tap receives the output twice.
        if (tap != null && !outTaps.contains(tap))
            outTaps.add(tap);
    }

    public void removeOutTap(Writer tap)
    {
        outTaps.remove(tap);
    }

    /** Flushes every tap, e.g. so a log file holds all output up to now. */
    public void flushLogFile()
    {
        for (Writer tap : outTaps)
        {
            try
            {
                tap.flush();
            }
            catch (IOException e)
            {
                // Removing during the loop is allowed by the copy-on-write list; the loop goes on
                // over its snapshot.
                outTaps.remove(tap);
            }
        }
    }

    private void copyToTaps(byte[] b, int off, int len)
    {
        // a tap that itself writes to System.out must not loop back here
        if (outTaps.isEmpty() || Boolean.TRUE.equals(writing.get()))
            return;
        writing.set(Boolean.TRUE);
        try
        {
            String text = new String(b, off, len, charset);
            for (Writer tap : outTaps)
            {
                try
                {
                    tap.write(text);
                }
                catch (IOException e)
                {
                    outTaps.remove(tap);
                }
            }
        }
        finally
        {
            // The entry is removed rather than set to false, so the thread keeps nothing in the
            // ThreadLocal between writes.
            writing.remove();
        }
    }

    /** Writes to the original stream and copies to the taps. */
    private class TeeStream extends OutputStream
    {
        private final OutputStream original;

        TeeStream(OutputStream original)
        {
            this.original = original;
        }

        @Override
        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // The original stream is written first; if it throws, the taps do not get these bytes.
            original.write(b, off, len);
            copyToTaps(b, off, len);
        }

        @Override
        public void flush() throws IOException
        {
            // Only the original stream is flushed here; the taps are flushed by flushLogFile.
            original.flush();
        }
    }
}
