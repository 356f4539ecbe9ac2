package com.callazo.green.core.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Character input of a shell process: one byte per character (terminals send ASCII). read()
 * gives -1 at the end of the input or once the stream fails or is closed; it never throws.
 */
public class CoreReader extends Reader
{
    private final InputStream stream;
    private final String name;
    private volatile boolean closed;

    public CoreReader(InputStream stream, String name)
    {
        this.stream = stream;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int read()
    {
        if (closed || stream == null)
            return -1;
        try
        {
            // One byte per char: values are 0 to 255, or -1 at the end.
            return stream.read();
        }
        catch (IOException e)
        {
            // A failed stream reads as the end of input.
            return -1;
        }
    }

    @Override
    public int read(char[] buffer, int off, int len)
    {
        // A zero length returns 0 without reading, as Reader requires.
        if (len == 0)
            return 0;
        int ch = read();
        if (ch == -1)
            return -1;
        buffer[off] = (char) ch;
        int count = 1;
        // Only what is already there is taken, so a terminal read returns after one keystroke.
        while (count < len && available() > 0)
        {
            ch = read();
            if (ch == -1)
                break;
            buffer[off + count++] = (char) ch;
        }
        return count;
    }

    /** Number of characters that can be read without waiting. */
    public int available()
    {
        if (closed || stream == null)
            return 0;
        try
        {
            return stream.available();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    /** Drops the characters already received and not yet read. */
    public void flush()
    {
        // Bounded by the count available at the start, so chars arriving meanwhile are kept.
        int pending = available();
        while (pending-- > 0 && read() != -1)
        {
        }
    }

    @Override
    public void close()
    {
        // Set first, so that reads in other threads return -1 at once.
        closed = true;
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public String toString()
    {
        return name;
    }
}
