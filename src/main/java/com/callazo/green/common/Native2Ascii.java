package com.callazo.green.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts text to the form property files are read in (ISO 8859-1 with \\uXXXX escapes for
 * every other character), like the JDK's native2ascii tool.
 */
public class Native2Ascii
{
    private Native2Ascii()
    {
    }

    /**
     * Reads the stream to its end in the given encoding (closing it) and returns the escaped text
     * as an ASCII stream.
     */
    public static InputStream convert(InputStream in, String encoding) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CJIoUtils.streamCopy(in, bytes);
            // A null encoding means UTF-8. An unknown charset name throws from Charset.forName,
            // and the finally block still closes the stream.
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            String text = new String(bytes.toByteArray(), charset);
            // Only a byte order mark at the very start is dropped. One later in the text is
            // escaped like any other character.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF')
                text = text.substring(1); // byte order mark
            return new ByteArrayInputStream(convertString(text, false).getBytes(StandardCharsets.US_ASCII));
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Escapes every character above 127 as \\uXXXX; with <code>reverse</code> the escapes are
     * turned back into characters instead.
     */
    public static String convertString(String text, boolean reverse)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length() + 16);
        if (!reverse)
        {
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (c > 127)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            return sb.toString();
        }
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2))
            {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                // Skips the five characters after the backslash; the loop's increment moves past
                // the escape.
                i += 5;
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from)
    {
        if (from + 4 > s.length())
            return false;
        for (int i = from; i < from + 4; i++)
        {
            if (Character.digit(s.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }
}
