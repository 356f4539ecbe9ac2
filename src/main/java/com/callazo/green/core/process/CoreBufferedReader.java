package com.callazo.green.core.process;

import java.io.InputStream;

/**
 * Line input of a shell process (its stdin): lines come from a line discipline, the terminal one
 * for a tty, the plain one for a file or stream. readLine returns "(eof)" at the end.
 */
public class CoreBufferedReader
{
    /** The end-of-input marker; the shells compare against this very instance. */
    public static final String EOF = "(eof)";

    /**
     * Ring of the last command lines of an interactive shell, walked with the arrow keys. The
     * slot after the newest entry is always null; historyIndex is that slot and selectedIndex
     * the entry shown.
     */
    public static class HistoryBuffer
    {
        public String[] commandHistory;
        public int historyIndex;
        public int selectedIndex;

        public HistoryBuffer(int size)
        {
            // At least two slots, because one is always the empty slot after the newest entry.
            commandHistory = new String[Math.max(size, 2)];
            historyIndex = 0;
            selectedIndex = 0;
        }
    }

    private final CoreReader reader;
    private final CoreLineDiscipline discipline;

    /** Reads the lines of a stream (e.g. a script file) with no echo or editing. */
    public CoreBufferedReader(InputStream stream, String name)
    {
        this(new CoreReader(stream, name));
    }

    public CoreBufferedReader(CoreReader reader)
    {
        this(reader, new CoreDefaultLineDiscipline(reader));
    }

    public CoreBufferedReader(CoreReader reader, CoreLineDiscipline discipline)
    {
        this.reader = reader;
        this.discipline = discipline;
    }

    public String readLine()
    {
        // Interned, so callers may compare the result with == EOF.
        return intern(discipline.readLine());
    }

    public String readLine(HistoryBuffer history)
    {
        return intern(discipline.readLine(history));
    }

    /**
     * Reads one char straight from the reader, past the line discipline.
     */
    public int read()
    {
        return reader.read();
    }

    public boolean getEcho()
    {
        return discipline.getEcho();
    }

    public boolean setEcho(boolean onOrOff)
    {
        return discipline.setEcho(onOrOff);
    }

    /** Drops input already typed ahead. */
    public void flush()
    {
        reader.flush();
    }

    public void close()
    {
        // After closing, the reader returns -1 for every read.
        reader.close();
    }

    public CoreReader getReader()
    {
        return reader;
    }

    /** Callers test the end marker by reference, so any "(eof)" becomes the one instance. */
    private static String intern(String line)
    {
        // Any line equal to "(eof)", even a typed one, becomes EOF.
        return EOF.equals(line) ? EOF : line;
    }

    public String toString()
    {
        return reader.toString();
    }
}
