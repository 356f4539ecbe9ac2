/*
 * Fans out one SAX event stream to several ContentHandlers. Each ContentHandler callback loops
 * over the handler list in insertion order. An exception from one handler stops delivery to the
 * handlers after it and propagates to the parser. DefaultHandler's error, DTD and entity-resolver
 * callbacks are not overridden, so they keep their default behaviour and are not forwarded.
 */
package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes every SAX event it receives on to each of its handlers, in the order they were added
 * (e.g. the report formatter plus a debug writer of the raw query results).
 */
public class MultiplexSaxHandler extends DefaultHandler
{
    /**
     * Duplicates are allowed. A handler added twice receives every event twice.
     */
    private final List<ContentHandler> handlers = new ArrayList<>();

    /**
     * Adds a handler; it receives the events after the ones added before it.
     */
    public void setDocumentHandler(ContentHandler handler)
    {
        // Despite the setter name, this appends to the list and never replaces an earlier handler.
        handlers.add(handler);
    }

    public List<ContentHandler> getDocumentHandlers()
    {
        // Returns the internal list itself, so any change made through it alters which handlers
        // receive later events.
        return handlers;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // The locator is forwarded so each handler can report positions, for example in its own
        // error messages.
        for (ContentHandler handler : handlers)
            handler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Every handler gets the same Attributes object, so a handler that keeps it past this call
        // must copy it first.
        for (ContentHandler handler : handlers)
            handler.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The same character array is shared by every handler. A handler that keeps the characters
        // must copy the range start to start + length first.
        for (ContentHandler handler : handlers)
            handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        for (ContentHandler handler : handlers)
            handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        // The list is not copied before iteration, so adding a handler while an event is being
        // forwarded would fail the loop.
        for (ContentHandler handler : handlers)
            handler.skippedEntity(name);
    }
}
