/*
 * Turns SAX parse events into indented XHTML text on a single Writer. Start and end events first
 * write out any buffered character data, then write the tag on a fresh line whose indent matches
 * the nesting depth. Character events only append escaped text to a buffer, so text lands right
 * after the tag before it. The depth counter rises in startElement and falls in endElement, so
 * events must arrive balanced. endDocument writes the pending text and a final line break and
 * flushes, but leaves the writer open.
 */
package com.callazo.green.common.reports;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes SAX events as XHTML text, one element per line, indented by nesting depth (indentString
 * per level). Text is escaped and characters above 128 become numeric references; br and col close
 * themselves.
 */
public class XhtmlDocumentHandler extends DefaultHandler
{
    /**
     * Platform line separator that starts every tag line, so the output begins with a line break
     * before the root element.
     */
    private static final String lineEnd = System.getProperty("line.separator");
    /**
     * Matched against lower-cased names, so "BR" counts too; these tags get "/>" and never a
     * closing tag.
     */
    private static final Set<String> childlessTags = new HashSet<String>(Arrays.asList("br", "col"));

    /** Written once per level of nesting at the start of each line. */
    protected String indentString = " ";

    private final Writer writer;
    /**
     * Escaped character data waiting for the next tag or the end of the document; a text run split
     * over several characters calls collects here in order.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    /**
     * Depth of the innermost open element; the root sits at 1, so it gets one indentString.
     */
    private int indentLevel;

    public XhtmlDocumentHandler(OutputStream xhtmlOStream) throws CJException
    {
        if (xhtmlOStream == null)
            throw new CJException("No output stream");
        // Characters above 128 in text become numeric references, so the encoding matters only for
        // names and attribute values, which skip that step.
        writer = new OutputStreamWriter(xhtmlOStream, StandardCharsets.UTF_8);
    }

    public XhtmlDocumentHandler(Writer xhtmlWriter)
    {
        writer = xhtmlWriter;
    }

    @Override
    public void endDocument() throws SAXException
    {
        flushText();
        write(lineEnd);
        try
        {
            // Flushes but does not close, so the caller still owns the stream or writer.
            writer.flush();
        }
        catch (IOException e)
        {
            throw new SAXException("I/O error", e);
        }
    }

    /** Starts an element named localName (or qName when localName is empty or null). */
    public void startElement(String localName, String qName, Attributes attributes) throws SAXException
    {
        startElement("", localName, qName, attributes);
    }

    @Override
    public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) throws SAXException
    {
        flushText();
        // Namespace-aware parsers fill localName; others may leave it empty and supply only qName.
        String name = (localName == null || localName.isEmpty()) ? qName : localName;
        // Raised before nextLine so a child is indented one level deeper than its parent;
        // endElement lowers it again even for childless tags.
        indentLevel++;
        nextLine();
        write("<" + name);
        if (attributes != null)
        {
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String attributeName = attributes.getLocalName(i);
                if (attributeName == null || attributeName.isEmpty())
                    attributeName = attributes.getQName(i);
                // Example: attribute title with value a"b&c is written as title="a&quot;b&amp;c".
                write(" " + attributeName + "=\"" + escapeAttribute(attributes.getValue(i)) + "\"");
            }
        }
        write(childlessTags.contains(name.toLowerCase()) ? "/>" : ">");
    }

    @Override
    public void endElement(String namespaceUri, String localName, String qName) throws SAXException
    {
        flushText();
        String name = (localName == null || localName.isEmpty()) ? qName : localName;
        // Childless tags were already closed with "/>" in startElement, so only the depth is
        // restored.
        if (!childlessTags.contains(name.toLowerCase()))
        {
            nextLine();
            write("</" + name + ">");
        }
        indentLevel--;
    }

    @Override
    public void characters(char[] buf, int offset, int len)
    {
        for (int i = offset; i < offset + len; i++)
        {
            char c = buf[i];
            // Example: é (233) becomes &#233;. U+1F600 arrives as two surrogate chars; codePointAt
            // joins them into 128512, and the loop skips the second char. The limit offset + len
            // stops a pair split across two calls from reading past this run.
            if (c > 128)
            {
                int cp = Character.codePointAt(buf, i, offset + len);
                textBuffer.append("&#").append(cp).append(';');
                i += Character.charCount(cp) - 1;
            }
            else if (c == '<')
                textBuffer.append("&lt;");
            else if (c == '>')
                textBuffer.append("&gt;");
            else if (c == '&')
                textBuffer.append("&amp;");
            else
                textBuffer.append(c);
        }
    }

    private static String escapeAttribute(String value)
    {
        if (value == null)
            return "";
        // & is replaced first so that the ampersands of the entities added after it are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void nextLine() throws SAXException
    {
        StringBuilder sb = new StringBuilder(lineEnd);
        for (int i = 0; i < indentLevel; i++)
            sb.append(indentString);
        write(sb.toString());
    }

    private void flushText() throws SAXException
    {
        if (textBuffer.length() > 0)
        {
            write(textBuffer.toString());
            // Cleared so the same text is not written again at the next tag.
            textBuffer.setLength(0);
        }
    }

    private void write(String s) throws SAXException
    {
        try
        {
            writer.write(s);
        }
        catch (IOException e)
        {
            // The IOException is wrapped because SAX handler methods may only throw SAXException.
            throw new SAXException("I/O error", e);
        }
    }
}
