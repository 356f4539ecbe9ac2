/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes SAX events as indented UTF-8 XML. Elements that hold text are written on one line.
 */
public class SAXPrettyOutputter implements SAXSerializer {
    private Writer out;
    private int depth;
    private boolean startTagOpen;
    private boolean hadChildElement;
    private boolean hadText;
    private final StringBuilder pendingPrefixes = new StringBuilder();

    @Override
    public void setOutput(OutputStream outputStream) {
        this.out = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    private void write(String text) throws SAXException {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void closeStartTag() throws SAXException {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    private void indent() throws SAXException {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < depth; i++)
            sb.append("  ");
        write(sb.toString());
    }

    @Override
    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    @Override
    public void endDocument() throws SAXException {
        write("\n");
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        pendingPrefixes.append(" xmlns").append(prefix == null || prefix.isEmpty() ? "" : ":" + prefix)
                .append("=\"").append(escape(uri, true)).append('"');
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        closeStartTag();
        indent();
        String name = qName == null || qName.isEmpty() ? localName : qName;
        StringBuilder sb = new StringBuilder("<").append(name).append(pendingPrefixes);
        pendingPrefixes.setLength(0);
        for (int i = 0; i < attributes.getLength(); i++) {
            String attributeName = attributes.getQName(i);
            if (attributeName == null || attributeName.isEmpty())
                attributeName = attributes.getLocalName(i);
            sb.append(' ').append(attributeName).append("=\"").append(escape(attributes.getValue(i), true)).append('"');
        }
        write(sb.toString());
        startTagOpen = true;
        hadChildElement = false;
        hadText = false;
        depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        depth--;
        String name = qName == null || qName.isEmpty() ? localName : qName;
        if (startTagOpen) {
            write("/>");
            startTagOpen = false;
        } else {
            if (hadChildElement && !hadText)
                indent();
            write("</" + name + ">");
        }
        hadChildElement = true;
        hadText = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (length == 0)
            return;
        closeStartTag();
        write(escape(new String(ch, start, length), false));
        hadText = true;
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        closeStartTag();
        write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
