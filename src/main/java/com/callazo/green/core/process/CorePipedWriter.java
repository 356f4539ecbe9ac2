package com.callazo.green.core.process;

import java.io.Writer;

/**
 * A Writer whose characters another thread reads back one at a time, e.g. to pass a command's
 * output on to a web page as it comes. read() waits for output and gives -1 once the writer is
 * closed and everything has been read.
 */
public class CorePipedWriter extends Writer
{
    private final StringBuilder buffer = new StringBuilder();
    private boolean closed;

    @Override
    public synchronized void write(char[] chars, int off, int len)
    {
        // Output written after close is dropped silently.
        if (closed)
            return;
        buffer.append(chars, off, len);
        notifyAll();
    }

    @Override
    public void flush()
    {
    }

    @Override
    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    /** The next character written, waiting for it; -1 when closed and drained. */
    public synchronized int read()
    {
        // A loop, not an if, because a wakeup may find the buffer still empty.
        while (buffer.length() == 0)
        {
            if (closed)
                return -1;
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again and the read ends as if closed.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        char ch = buffer.charAt(0);
        // deleteCharAt(0) shifts the rest, so each read costs the length of what is buffered.
        buffer.deleteCharAt(0);
        return ch;
    }
}
