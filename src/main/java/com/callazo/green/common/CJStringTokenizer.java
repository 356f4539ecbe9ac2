package com.callazo.green.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitting of text into pieces of a most width, for columns of plain text output.
 */
public class CJStringTokenizer
{
    private CJStringTokenizer()
    {
    }

    /**
     * Splits the text into pieces of at most <code>width</code> characters, breaking after the
     * last space of a piece where there is one, else within the word. Line breaks in the text
     * also break. Null or empty text gives one empty piece.
     */
    public static String[] split(String text, int width)
    {
        List<String> pieces = new ArrayList<String>();
        if (text == null || text.length() == 0 || width <= 0)
        {
            pieces.add(text == null ? "" : text);
            return pieces.toArray(new String[0]);
        }
        // The -1 limit keeps empty lines, including a trailing one: "a\n" gives "a" and "".
        for (String line : text.split("\r\n|\n|\r", -1))
        {
            String rest = line;
            while (rest.length() > width)
            {
                int cut = rest.lastIndexOf(' ', width);
                // With no space, or a space only at index 0, the line is cut at width; a cut at 0
                // would add empty pieces forever.
                if (cut <= 0)
                    cut = width;
                pieces.add(rest.substring(0, cut));
                // Drops one space at the cut: "hello world" at width 8 gives "hello" and "world".
                rest = rest.substring(cut).replaceFirst("^ ", "");
            }
            pieces.add(rest);
        }
        return pieces.toArray(new String[0]);
    }
}
