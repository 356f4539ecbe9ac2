package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;

/**
 * Schedules sent between hierarchical servers: copies schedule nodes into a clipping document
 * (the copy/paste format) and pastes one at a location; converts between the JDOM documents of
 * the clippings and the W3C documents the SOAP messages carry.
 */
public class HSScheduleUtility
{
    /** Oldest server revision that must be able to read the clippings. */
    private static final int SCHED_CLIPPING_MIN_SERVER_VERSION = 10;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private HSScheduleUtility()
    {
    }

    /**
     * A clipping document holding copies of the schedule nodes.
     */
    public static Document copySchedulesToJDOMDoc(List scheduleNodes) throws CJException
    {
        CopyRules rules = new CopyRules();
        // The first schedule supplies the session for the copy. With an empty list, the session
        // passed is null.
        CoreNode first = null;
        for (Object o : scheduleNodes)
        {
            // The list is raw, so an element that is not a CoreNode fails here with a
            // ClassCastException.
            CoreNode schedule = (CoreNode) o;
            if (first == null)
                first = schedule;
            // Every schedule is added as a top-level node of the clipping.
            rules.addTopLevelNode(schedule, null);
        }
        CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context, first != null ? first.getSession() : null);
        // Written in a form that servers of revision 10 or later can read.
        return ProxyManager.convertHandleToDocument(handle, SCHED_CLIPPING_MIN_SERVER_VERSION);
    }

    /**
     * Pastes the schedules of a clipping document into the schedules of the location (made when
     * the location has none).
     */
    public static void pasteSchedulesFromJDOMDoc(Document scheduleDoc, CoreNode location) throws CJException
    {
        ProxyHandle handle = ProxyManager.convertDocumentToHandle(scheduleDoc);
        PasteContext context = ProxyManager.createPasteContext(handle, new PasteRules(), null, null);
        // true makes the schedules node when the location has none, so the paste has a parent.
        CoreNode schedules = ScheduleUtility.getSchedulesNode(location, true);
        ProxyManager.create(context, schedules);
    }

    public static org.w3c.dom.Document converJDOMToW3C(Document jdomDoc) throws JDOMException
    {
        // From JDOM to W3C for the SOAP message; a JDOMException is thrown when the output fails.
        return new DOMOutputter().output(jdomDoc);
    }

    public static Document convertW3CToJDOM(org.w3c.dom.Document w3cDoc)
    {
        return new DOMBuilder().build(w3cDoc);
    }
}
