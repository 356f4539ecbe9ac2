/*
 * Turns a list of Revision objects into a JDOM element tree and back. The element names are fixed
 * constants, and attribute reads and writes go through the given XmlAttributeHelper. A date is
 * stored as its millisecond value in decimal. A value that fails to parse yields a revision
 * without a date, rather than an error.
 */
package com.callazo.green.toolscommon.revision;

import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Writes a revision history as a <code>revision-history</code> element with one
 * <code>revision</code> child per entry (attributes <code>date</code>, in milliseconds since 1970,
 * and <code>user</code>), and reads it back.
 */
public class CJVRevisionSerializer
{
    public static final String REVISION_HISTORY = "revision-history";
    public static final String REVISION = "revision";
    private static final String DATE = "date";
    private static final String USER = "user";

    private final XmlAttributeHelper attributeHelper;

    public CJVRevisionSerializer(XmlAttributeHelper attributeHelper)
    {
        this.attributeHelper = attributeHelper;
    }

    public Element serializeRevisionHistory(List<Revision> revisions)
    {
        return serializeRevisionHistory(revisions, Namespace.NO_NAMESPACE);
    }

    public Element serializeRevisionHistory(List<Revision> revisions, Namespace namespace)
    {
        Element history = new Element(REVISION_HISTORY, namespace);
        // A null list still gives an empty history element, never null.
        if (revisions == null)
            return history;
        for (Revision revision : revisions)
        {
            Element element = new Element(REVISION, namespace);
            // A missing date or user writes no attribute, so reading it back returns a revision
            // without that value. For example, a date at 1000 ms after 1970 is written as "1000".
            if (revision.getDate() != null)
                attributeHelper.setAttributeValue(element, DATE, Long.toString(revision.getDate().getTimeInMillis()));
            if (revision.getUser() != null)
                attributeHelper.setAttributeValue(element, USER, revision.getUser());
            history.addContent(element);
        }
        return history;
    }

    /**
     * @return the revisions in the order written; an empty list when the element is null. Entries
     *         whose date cannot be read keep no date.
     */
    public List<Revision> deserializeRevisionHistory(Element historyRoot)
    {
        List<Revision> revisions = new ArrayList<Revision>();
        if (historyRoot == null)
            return revisions;
        for (Iterator iterator = historyRoot.getChildren().iterator(); iterator.hasNext(); )
        {
            Element element = (Element) iterator.next();
            // Children with any other name are skipped, so foreign elements in the history do not
            // stop reading.
            if (!REVISION.equals(element.getName()))
                continue;
            Calendar date = null;
            String millis = attributeHelper.getAttributeValue(element, DATE);
            if (millis != null)
            {
                try
                {
                    // The Calendar is created before parsing, so a bad value must reset it to null
                    // below. Otherwise the current time would be kept as the date.
                    date = Calendar.getInstance();
                    // Surrounding spaces are allowed: " 1000 " reads as 1000 ms.
                    date.setTimeInMillis(Long.parseLong(millis.trim()));
                }
                catch (NumberFormatException e)
                {
                    date = null;
                }
            }
            // The user is whatever the helper returns for the attribute, whether the date was read
            // or not.
            revisions.add(new Revision(date, attributeHelper.getAttributeValue(element, USER)));
        }
        return revisions;
    }
}
