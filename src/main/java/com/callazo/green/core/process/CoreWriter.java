package com.callazo.green.core.process;

import com.callazo.green.common.CJIO;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Every write flushes at once, so terminal echo and prompts show up without waiting for a buffer
 * to fill.
 */
public class CoreWriter extends PrintWriter
{
    protected String name;
    protected boolean isTty;
    private Type type;

    public enum Type
    {
        TEXT, HTML, ANSI, PIPE, FILE, NULL
    }

    public boolean isTty()
        { return isTty; }
    public String getName()
        { return name; }
    public Type getType()
        { return type; }
    public void setIsTty(boolean tty)
        { isTty = tty; }
    public void setName(String name)
        { this.name = name; }
    public void setType(Type type)
        { this.type = type; }

    public String toString()
    {
        return name;
    }

    //---------------------------------------------------------------------------------------
    // A null CoreWriter (i.e., /dev/null file object)
    //---------------------------------------------------------------------------------------
    public CoreWriter()
    {
        super(new NullWriter());
        name = "/dev/null";
        type = Type.NULL;
    }

    //---------------------------------------------------------------------------------------
    // A normal CoreWriter with an output stream
    //---------------------------------------------------------------------------------------
    public CoreWriter(OutputStream stream, String name, Type type)
    {
        // Autoflush is on here as well, even though the write overrides already flush on every
        // call.
        super(stream, true);
        this.name = name;
        this.type = type;
    }

    //---------------------------------------------------------------------------------------
    // A normal CoreWriter with a stream writer
    //---------------------------------------------------------------------------------------
    public CoreWriter(Writer writer, String name, Type type)
    {
        super(writer, true);
        this.name = name;
        this.type = type;
    }

    //---------------------------------------------------------------------------------------
    // Flushes after every write.
    // Characters above 255 are written as strings.
    //---------------------------------------------------------------------------------------
    @Override
    public void write(int i)
    {
        if (i > 255)
            write(String.valueOf((char) i));
        else
        {
            super.write(i);
            super.flush();
        }
    }

    //---------------------------------------------------------------------------------------
    // Ends lines with \r\n and flushes
    //---------------------------------------------------------------------------------------
    @Override
    public void println()
    {
        // Always ends lines with CRLF, whatever the platform separator is, which is what a raw
        // terminal needs to return the cursor.
        super.write("\r\n", 0, 2);
        super.flush();
    }

    //---------------------------------------------------------------------------------------
    // Routes character arrays through the string write
    //---------------------------------------------------------------------------------------
    @Override
    public void write(char[] chars, int off, int len)
    {
        // Arrays are copied into a String so that they go through the escaping in the string
        // write.
        String str = new String(chars, off, len);
        write(str, 0, str.length());
    }

    //---------------------------------------------------------------------------------------
    // Escapes newlines (and unicode, unless the type is HTML) and flushes after every call.
    //---------------------------------------------------------------------------------------
    @Override
    public void write(String str, int off, int len)
    {
        String newString;
        if (type == Type.HTML)
            newString = CJIO.escapeNewLines(str, off, len);
        else
            newString = CJIO.escapeUnicodeAndNewlines(str, off, len);

        // The escaped string already holds only the requested part, so it is written from its
        // start.
        super.write(newString, 0, newString.length());
        super.flush();
    }

    //---------------------------------------------------------------------------------------
    // A Writer that discards everything, used for /dev/null.
    //---------------------------------------------------------------------------------------
    private static class NullWriter extends Writer
    {
        @Override
        public void write(char[] cBuff, int off, int len) { }

        @Override
        public void write(String str, int off, int len) { }

        @Override
        public void write(int i) { }

        @Override
        public void close() { }

        @Override
        public void flush() { }
    }
}
