/*
 * Serializes SAX events back to XML text. startElement, endElement and characters write tags and
 * escaped text straight to the writer. Every other event is ignored, including processing
 * instructions, ignorable whitespace and prefix mappings. Write failures become SAXExceptions,
 * which abort the parse.
 */
package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events it receives back out as XML text to a Writer (used to dump the raw report
 * query results for debugging). The writer is flushed, not closed, at the end of the document.
 */
public class WriterSaxHandler extends DefaultHandler
{
    private final Writer writer;

    public WriterSaxHandler(Writer writer)
    {
        this.writer = writer;
    }

    @Override
    public void endDocument() throws SAXException
    {
        try {
            writer.write("\n");
            // The writer is left open for its owner. Flushing makes sure the whole dump has
            // reached it.
            writer.flush();
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        StringBuilder b = new StringBuilder();
        // Every element is written as an open tag plus a separate close tag. An empty element
        // comes out as a pair, for example <row></row>.
        b.append('<').append(name(localName, qName));
        for (int i = 0; i < attributes.getLength(); i++) {
            b.append(' ').append(name(attributes.getLocalName(i), attributes.getQName(i)))
             .append("=\"").append(escape(attributes.getValue(i), true)).append('"');
        }
        b.append('>');
        write(b.toString());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        write("</" + name(localName, qName) + ">");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The characters are copied out of the parser's buffer at once, because SAX may reuse that
        // array after this call returns.
        write(escape(new String(ch, start, length), false));
    }

    private static String name(String localName, String qName)
    {
        // The qualified name is preferred so prefixes survive. The local name is used when the
        // parser reports no qName.
        return (qName != null && !qName.isEmpty()) ? qName : localName;
    }

    /**
     * For example, a<b&"c" becomes a&lt;b&amp;"c" in text. As an attribute value it becomes
     * a&lt;b&amp;&quot;c&quot;, because attribute values are written inside double quotes.
     */
    static String escape(String text, boolean attribute)
    {
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private void write(String s) throws SAXException
    {
        try {
            writer.write(s);
        } catch (IOException e) {
            // Wrapping the IOException in a SAXException keeps the cause and lets it pass through
            // the SAX callback signatures.
            throw new SAXException("I/O error", e);
        }
    }
}
