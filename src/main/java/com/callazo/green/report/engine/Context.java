package com.callazo.green.report.engine;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * What a running report query writes to: the SAX handler receiving the result document, the
 * meta-info (locations and errors, see {@link MetaInfoBuilder}), the data session of the operator
 * and the progress/cancel monitor.
 * <p>
 * Items are written "deferred": the start tag of an item is only sent once something is written
 * inside it (or it is forced), so an item that turns out empty leaves no trace.
 */
public class Context
{
    private final CoreDataSession session;
    private final ContentHandler handler;
    private final MetaInfoBuilder metaInfo;
    private final IndeterminateLongOperationInteractionInterface monitor;
    private PropertyResource propertyResource;
    private final List pending = new ArrayList();

    /** Thrown (unchecked) when the monitor reports that the query was cancelled. */
    public static class CancelledException extends RuntimeException
    {
        public CancelledException()
        {
            super("Report cancelled");
        }
    }

    /** A deferred item: its element name and attributes, and whether its start tag was sent. */
    public static class DeferredWriteData
    {
        private final String elementName;
        private final AttributesImpl attrs;
        private boolean started;

        private DeferredWriteData(String elementName, AttributesImpl attrs)
        {
            this.elementName = elementName;
            this.attrs = attrs;
        }

        public boolean isStarted()
        {
            return started;
        }
    }

    public Context(CoreDataSession session, ContentHandler handler, MetaInfoBuilder metaInfo,
                   IndeterminateLongOperationInteractionInterface monitor)
    {
        this.session = session;
        this.handler = handler;
        this.metaInfo = metaInfo;
        this.monitor = monitor;
    }

    public CoreDataSession getSession()
    {
        return session;
    }

    public MetaInfoBuilder getMetaInfoBuilder()
    {
        return metaInfo;
    }

    /**
     * @return the meta-info document (it may carry properties set by requests)
     */
    public org.jdom.Document getMetaInfo()
    {
        return metaInfo.getMetaInfo();
    }

    /**
     * @return the static texts in the operator's language
     */
    public PropertyResource getPropertyResource()
    {
        if (propertyResource == null)
            propertyResource = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
        return propertyResource;
    }

    public void reportProgress()
    {
        if (monitor != null)
            monitor.reportProgress();
        checkCancelled();
    }

    public void checkCancelled()
    {
        if (monitor != null && monitor.hasCancelled())
            throw new CancelledException();
    }

    /** Records an error of the whole query (not of one item) in the meta-info. */
    public void writeError(int errorNumber, String message)
    {
        metaInfo.writeGeneralError(errorNumber, message);
    }

    /**
     * Opens an item whose start tag is sent only when content is written into it.
     *
     * @param location the location of the item (gets a "loc-ref" attribute, as the report formatters
     *                 read it), or null
     * @param name     value of the "name" attribute, or null
     * @return null when the location is not in any tree the query asked for
     */
    public DeferredWriteData writeDeferredItem(CoreNode location, String elementName, String name)
    {
        AttributesImpl attrs = new AttributesImpl();
        if (location != null)
        {
            if (!metaInfo.shouldWrite(location))
                return null;
            String loc = metaInfo.ensureLocation(metaInfo.getMetaTreeLocation(location));
            if (loc != null)
                attrs.addAttribute("", "loc-ref", "loc-ref", "CDATA", loc);
        }
        if (name != null)
            attrs.addAttribute("", "name", "name", "CDATA", name);
        DeferredWriteData data = new DeferredWriteData(elementName, attrs);
        pending.add(data);
        return data;
    }

    /** Sends the start tag of the item (and of the items it is in) now. */
    public void forceStart(DeferredWriteData data) throws SAXException
    {
        if (data != null)
            flush();
    }

    /**
     * Closes the item (and any item opened inside it and left open).
     *
     * @return true when the item was written
     */
    public boolean endDeferredItem(DeferredWriteData data) throws SAXException
    {
        if (data == null)
            return false;
        int index = pending.indexOf(data);
        if (index < 0)
            return false;
        for (int i = pending.size() - 1; i >= index; i--)
        {
            DeferredWriteData d = (DeferredWriteData)pending.remove(i);
            if (d.started)
                handler.endElement("", d.elementName, d.elementName);
        }
        return data.started;
    }

    private void flush() throws SAXException
    {
        for (Iterator it = pending.iterator(); it.hasNext();)
        {
            DeferredWriteData d = (DeferredWriteData)it.next();
            if (!d.started)
            {
                handler.startElement("", d.elementName, d.elementName, d.attrs);
                d.started = true;
            }
        }
    }

    /** Writes {@code <type name="name">value</type>}. */
    public void writeSimpleItem(String type, String name, String value) throws SAXException
    {
        flush();
        AttributesImpl attrs = new AttributesImpl();
        if (name != null)
            attrs.addAttribute("", "name", "name", "CDATA", name);
        handler.startElement("", type, type, attrs);
        if (value != null)
            handler.characters(value.toCharArray(), 0, value.length());
        handler.endElement("", type, type);
    }

    /**
     * Writes an item that has no value because of an error: {@code <type name="name" error="id"/>},
     * the id referring to the error in the meta-info.
     */
    public void writeSimpleItem(String type, String name, int errorNumber, Exception e) throws SAXException
    {
        flush();
        String message = e == null ? null : e.getMessage();
        String errorId = metaInfo.writeError(errorNumber, message == null ? String.valueOf(e) : message);
        AttributesImpl attrs = new AttributesImpl();
        if (name != null)
            attrs.addAttribute("", "name", "name", "CDATA", name);
        attrs.addAttribute("", "error", "error", "CDATA", errorId);
        handler.startElement("", type, type, attrs);
        handler.endElement("", type, type);
    }

    /**
     * Writes a reference to a location: {@code <location name="name" loc-ref="id"/>}, the id
     * referring to the location in the meta-info.
     */
    public void writeLocationItem(String name, CoreNode location) throws SAXException
    {
        String loc = metaInfo.ensureLocation(location);
        if (loc == null)
            return;
        flush();
        AttributesImpl attrs = new AttributesImpl();
        if (name != null)
            attrs.addAttribute("", "name", "name", "CDATA", name);
        attrs.addAttribute("", "loc-ref", "loc-ref", "CDATA", loc);
        handler.startElement("", "location", "location", attrs);
        handler.endElement("", "location", "location");
    }

    /** Writes {@code <type name="name"><string>v1</string>...</type>}. */
    public void writeListItem(String type, String name, List values) throws SAXException
    {
        flush();
        AttributesImpl attrs = new AttributesImpl();
        if (name != null)
            attrs.addAttribute("", "name", "name", "CDATA", name);
        handler.startElement("", type, type, attrs);
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            Object o = it.next();
            String v = o == null ? "" : o.toString();
            handler.startElement("", "string", "string", new AttributesImpl());
            handler.characters(v.toCharArray(), 0, v.length());
            handler.endElement("", "string", "string");
        }
        handler.endElement("", type, type);
    }
}
