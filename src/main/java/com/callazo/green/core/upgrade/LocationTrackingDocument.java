package com.callazo.green.core.upgrade;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A JDOM document that remembers its source file and the "line:column" where each of its elements
 * started, so that upgrade timing can name the XML that a step came from.
 */
@SuppressWarnings("serial")
public class LocationTrackingDocument extends Document
{
    private File sourceFile;
    /**
     * Keys are weak, so an element that is no longer referenced drops its entry without an
     * explicit remove.
     */
    private final Map<Element, String> locations = new WeakHashMap<Element, String>();

    public LocationTrackingDocument(Element rootElement, DocType docType)
    {
        super(rootElement, docType);
    }

    public LocationTrackingDocument(Element rootElement)
    {
        super(rootElement);
    }

    public void setSourceFile(File sourceFile)
    {
        this.sourceFile = sourceFile;
    }

    public File getSourceFile()
    {
        return sourceFile;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe.
     */
    public synchronized void putElementLocation(Element element, String location)
    {
        locations.put(element, location);
    }

    /**
     * @return "file:line:column" of the element, or "file:?" for an element not recorded
     */
    public synchronized String getElementLocation(Element element)
    {
        String location = locations.get(element);
        // With no source file the result starts with ":", e.g. ":12:5".
        String file = (sourceFile == null) ? "" : sourceFile.getName();
        return file + ":" + (location == null ? "?" : location);
    }
}
