package com.callazo.green.common;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter for XML that keeps lines near a given width: attributes written with
 * {@link #writeXmlItem} go on the current line while they fit, else on a new line indented
 * three columns past the element's indent. Attribute values are escaped for XML.
 */
public class XmlPrintWriter extends PrintWriter
{
    /** Indent of continuation lines, past the element's indent. */
    private static final int CONTINUATION_INDENT = 3;

    private final int lineWidth;
    /**
     * Characters written since the last line break, counted by the write overrides below.
     */
    private int column = 0;

    public XmlPrintWriter(Writer out, int lineWidth)
    {
        super(out);
        this.lineWidth = lineWidth;
    }

    public int getColumn()
    {
        return column;
    }

    /** Writes spaces up to the indent (on a new line if the current one has text past it). */
    public void indent(int indent)
    {
        // Text already past the indent cannot be moved back, so the indent starts on a new line.
        if (column > indent)
            println();
        while (column < indent)
            write(' ');
    }

    /**
     * Makes sure <code>length</code> more characters fit on the line; if not, starts a new line
     * indented past the element's indent.
     */
    public void ensure(int length, int indent)
    {
        // Only the length counts, not the current line's content: a new line starts whenever the
        // item would pass lineWidth.
        if (column + length > lineWidth)
        {
            println();
            indent(indent + CONTINUATION_INDENT);
        }
    }

    /** Writes the attribute <code> name="value"</code>, the value escaped for XML. */
    public void writeXmlItem(String name, String value, int indent)
    {
        String escaped = CJIO.xml(value);
        // Four columns for the leading space, the '=' and the two quotes: name "id" and value "12"
        // need 2 + 2 + 4 = 8.
        ensure(name.length() + escaped.length() + 4, indent);
        print(' ');
        print(name);
        print("=\"");
        print(escaped);
        print('"');
    }

    public void writeXmlItem(String name, long value, int indent)
    {
        writeXmlItem(name, String.valueOf(value), indent);
    }

    public void writeXmlItem(String name, boolean value, int indent)
    {
        writeXmlItem(name, String.valueOf(value), indent);
    }

    public void writeXmlItem(String name, double value, int indent)
    {
        writeXmlItem(name, String.valueOf(value), indent);
    }

    @Override
    public void write(int c)
    {
        super.write(c);
        // Each print of a char or String reaches one of these overrides, so column follows
        // whatever was written.
        track((char) c);
    }

    @Override
    public void write(char[] buf, int off, int len)
    {
        super.write(buf, off, len);
        for (int i = off; i < off + len; i++)
            track(buf[i]);
    }

    @Override
    public void write(String s, int off, int len)
    {
        super.write(s, off, len);
        for (int i = off; i < off + len; i++)
            track(s.charAt(i));
    }

    @Override
    public void println()
    {
        super.println();
        // Reset here rather than relying on track seeing the line separator.
        column = 0;
    }

    private void track(char c)
    {
        // A "\r\n" pair resets the column twice, which changes nothing.
        if (c == '\n' || c == '\r')
            column = 0;
        else
            column++;
    }
}
