package com.callazo.green.core.pagebuilders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads ASCII text in which characters beyond ASCII are written as Java escapes ("\\u00e9"), as
 * in the XML files inside control program archives, and gives the Unicode characters. Any other
 * backslash is passed on as it is.
 */
public class AsciiToUnicodeReader extends Reader
{
    private final PushbackReader in;

    public AsciiToUnicodeReader(InputStream stream)
    {
        // ISO-8859-1 turns each byte into the char of the same value, so every byte decodes and
        // the escapes arrive as plain ASCII.
        this(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
    }

    /**
     * Six chars of pushback cover a failed escape: the stopping char, three digits and the 'u'.
     */
    public AsciiToUnicodeReader(Reader reader)
    {
        in = new PushbackReader(reader, 6);
    }

    @Override
    public int read() throws IOException
    {
        int c = in.read();
        if (c != '\\')
            return c;
        int u = in.read();
        if (u != 'u')
        {
            if (u != -1)
                in.unread(u);
            return c;
        }
        char[] hex = new char[4];
        int n = 0;
        while (n < 4)
        {
            int h = in.read();
            if (h == -1 || Character.digit(h, 16) < 0)
            {
                if (h != -1)
                    in.unread(h);
                break;
            }
            hex[n++] = (char) h;
        }
        if (n < 4)
        {
            // not an escape: give back what was read, after the backslash
            in.unread(hex, 0, n);
            // The last char pushed back is read first, so the next reads give 'u', the digits,
            // then the stopping char.
            in.unread('u');
            return c;
        }
        return Integer.parseInt(new String(hex), 16);
    }

    @Override
    public int read(char[] buffer, int off, int len) throws IOException
    {
        int count = 0;
        while (count < len)
        {
            int c = read();
            if (c == -1)
                return count == 0 ? -1 : count;
            buffer[off + count++] = (char) c;
            if (!in.ready())
                break;
        }
        return count;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
