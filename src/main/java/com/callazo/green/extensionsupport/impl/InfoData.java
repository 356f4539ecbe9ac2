package com.callazo.green.extensionsupport.impl;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The parsed info.xml of an extension.
 */
public class InfoData
{
    private final Document document;
    /**
     * The source's last-modified time, which the loader compares to decide whether to read again.
     */
    private final long timestamp;

    public InfoData(@NotNull Document document, long timestamp)
    {
        this.document = document;
        this.timestamp = timestamp;
    }

    @NotNull
    public Document getDocument()
    {
        return document;
    }

    @NotNull
    public Element getRootElement()
    {
        return document.getRootElement();
    }

    /**
     * Last-modified time of the source the data was read from.
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Trimmed text of a child of the root element, or null when absent.
     */
    public String getText(@NotNull String childName)
    {
        return getRootElement().getChildTextTrim(childName);
    }
}
