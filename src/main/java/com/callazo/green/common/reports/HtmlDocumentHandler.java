/*
 * Wraps an XHTML SAX-style writer so report code can emit HTML by passing HtmlTag values instead
 * of raw element names. Each open, close and write helper turns the tag's toString() into a
 * startElement or endElement call on the superclass, and text goes through characters. Only a
 * handler built from an OutputStream keeps that stream, and it closes it once endDocument has run.
 */
package com.callazo.green.common.reports;

import com.callazo.green.common.CJException;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HtmlDocumentHandler extends XhtmlDocumentHandler
{
    /**
     * Set only by the OutputStream constructor; it stays null for the Writer constructor, and
     * closeQuietly then does nothing.
     */
    private OutputStream xhtmlOStream;

    /**
     * Will close the outputstream on endDocument
     * @param xhtmlOStream
     * @throws CJException
     */
    public HtmlDocumentHandler(OutputStream xhtmlOStream) throws CJException
    {
        super(xhtmlOStream);
        this.xhtmlOStream = xhtmlOStream;
        // Four-space indentation replaces the inherited indentString, but only for stream-backed
        // handlers.
        indentString = "    ";
    }

    public HtmlDocumentHandler(Writer xhtmlWriter)
    {
        super(xhtmlWriter);
    }
    
    public void openTag(HtmlTag tag) throws SAXException
    {
        openTag(tag,null);
    }

    public void openTag(HtmlTag tag, Attributes attributes) throws SAXException
    {
        // The element name is taken from the tag's toString(), and a null attributes argument is
        // passed straight through.
        super.startElement(tag.toString(), null,attributes);
    }

    public void closeTag(HtmlTag tag) throws SAXException
    {
        super.endElement("",tag.toString(),null);
    }

    public void writeTag(HtmlTag tag) throws SAXException
    {
        openTag(tag);
        closeTag(tag);
    }

    public void writeTag(HtmlTag tag, Attributes attributes) throws SAXException
    {
        openTag(tag,attributes);
        closeTag(tag);
    }

    public void writeTagWithContent(HtmlTag tag, String content) throws SAXException
    {
        openTag(tag);
        writeContent(content);
        closeTag(tag);
    }

    public void writeTagWithContent(HtmlTag tag, Attributes attributes, String content) throws SAXException
    {
        openTag(tag,attributes);
        writeContent(content);
        closeTag(tag);
    }

    /**
     * The whole string is sent as one characters call, so a null argument fails at toCharArray.
     */
    public void writeContent(String context) throws SAXException
    {
        char contextArray[] = context.toCharArray();
        super.characters(contextArray,0,contextArray.length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        // The superclass finishes the document before the stream is closed, so buffered output is
        // written first.
        super.endDocument();
        IOUtils.closeQuietly(xhtmlOStream);
    }
}
