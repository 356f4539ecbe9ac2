package com.callazo.green.common;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * A help topic: an id whose page is found in a help properties file (id = path of the page,
 * relative to the help root directory, optionally with a #anchor). Until
 * {@link #loadLink} runs, the link reads as its id.
 */
public class HelpLink
{
    private final String id;
    private String link;

    public HelpLink(String id)
    {
        this.id = id;
    }

    /** A link that also enters itself in the list (the list the links are loaded from). */
    public HelpLink(List<HelpLink> links, String id)
    {
        this(id);
        links.add(this);
    }

    public String getId()
    {
        return id;
    }

    /**
     * The location of the page of the id: an http(s) or file URL as given, else the path under
     * the root directory; null when the properties have no entry for the id.
     */
    public static String buildLink(Properties properties, String id, String rootDirectory)
    {
        String value = properties.getProperty(id);
        // A blank entry counts as no entry, so loadLink falls back to the default link.
        if (value == null || value.trim().length() == 0)
            return null;
        value = value.trim();
        String lower = value.toLowerCase();
        // Full URLs are returned as written, keeping their case and any #anchor.
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:"))
            return value;
        // The anchor is split off so that only the path gets platform separators. For example,
        // "guide/start.html#top" under root "help" gives "help/guide/start.html#top" on Unix and
        // "help\guide\start.html#top" on Windows.
        String anchor = "";
        int hash = value.indexOf('#');
        if (hash >= 0)
        {
            anchor = value.substring(hash);
            value = value.substring(0, hash);
        }
        return new File(rootDirectory, value.replace('/', File.separatorChar)).getPath() + anchor;
    }

    /** Sets the link from the properties, or to the default link if they have none for the id. */
    public void loadLink(Properties properties, String rootDirectory, String defaultLink)
    {
        String built = buildLink(properties, id, rootDirectory);
        // The default link may itself be null; toString then shows the id.
        link = built != null ? built : defaultLink;
    }

    /** The link, or the id before it is loaded (or when neither it nor a default was found). */
    @Override
    public String toString()
    {
        return link != null ? link : id;
    }
}
