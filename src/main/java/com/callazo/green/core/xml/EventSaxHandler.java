/*
 * Imports an event database export. Elements from a SAX parse are classified as the database root,
 * event records or reporting-action records, and each record is rebuilt from its attributes and
 * inserted. Each event record gets a freshly opened data session, and its node-path references are
 * resolved to local dbids through that session before insertion. Bad attribute values and failed
 * inserts are logged to the session and skipped rather than ending the parse. Both record kinds
 * share one counter, so the event database is committed every 100 successful inserts and once more
 * at the end of the document.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordManager;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventSaxHandler extends BaseSaxHandler
{
    private static final CJTrace trace = new CJTrace(EventSaxHandler.class);

    protected static final int DATABASE = 1;
    protected static final int EVENTRECORD = 2;
    protected static final int RARECORD = 3;

    /**
     * Counts doCommit calls since the last successful commit; both record kinds and the final
     * forced call add to it.
     */
    private int recordsSinceCommit = 0;

    /**
     * Every later step logs through the session opened here until processEventRecord replaces it;
     * a database failure is rethrown unchecked, so no handler is built without a session.
     */
    public EventSaxHandler(HashMap options)
    {
        super(null, options);
        try
        {
            session = CoreDataSession.open();
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException(e.toString());
        }
    }

    /**
     * All seven event element names returned by CoreEventRecord.getXmlElementName for indices 0 to
     * 6 map to the same EVENTRECORD code; processEventRecord later stores the element name itself
     * as the record's recordType.
     */
    protected void initElementTypeMap()
    {
        elementTypeMap.put("DATABASE", new Integer(DATABASE));
        elementTypeMap.put("TYPE_RARECORD", new Integer(RARECORD));
        Integer eventRecord = new Integer(EVENTRECORD);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(0), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(1), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(2), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(3), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(4), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(5), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(6), eventRecord);
    }

    /**
     * Rejects the document unless its root is the DATABASE element with a type attribute equal to
     * event in any letter case, e.g. type="Event" passes and a missing type fails; only then are
     * product and version checked.
     */
    protected boolean validateDocument(String name, Attributes atts)
    {
        if (currentElementType != DATABASE)
        {
            throw new CJRuntimeException("The XML document is not an event database export");
        }
        String type = atts.getValue("type");
        if (type == null || !type.equalsIgnoreCase("event"))
        {
            throw new CJRuntimeException("The XML document is not an event database export");
        }
        validateProductAndVersion(name, atts);
        return true;
    }

    protected void processElement(String name, Attributes atts)
    {
        switch (currentElementType)
        {
            case RARECORD:
                processRARecord(name, atts);
                break;

            case EVENTRECORD:
                processEventRecord(name, atts);
                break;

            // The root element holds no record data of its own.
            case DATABASE:
                break;

            // An unrecognized code is reported as a parse error instead of thrown, so the parse
            // goes on.
            default:
                setParseError("Unexpected current element type \"" + currentElementType + "\"");
                break;
        }
    }

    /**
     * The forced commit flushes the last partial batch: with 250 records, the batches at 100 and
     * 200 are already committed and this commits the remaining 50.
     */
    public void endDocument() throws SAXException
    {
        super.endDocument();
        doCommit(true);
    }

    /**
     * The base handling runs first, and dispatch then uses the local name and currentElementType.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                          throws SAXException
    {
        super.startElement(namespaceURI, localName, qName, atts);

        processElement(localName, atts);
    }

    public void processEventRecord(String name, Attributes atts)
    {
        // Each event record is inserted under a newly opened session, and the previous one is
        // closed first.
        switchToNewDataSession();

        CoreEventRecord eventR = new CoreEventRecord();
        String attName, attValue;
        // The element name is stored as recordType before the attributes, so every record keeps
        // its element kind.
        eventR.set("recordType", name);
        for (int i = 0; i < atts.getLength(); i++)
        {
            attName = atts.getLocalName(i);
            attValue = atts.getValue(i);
            // These five attributes hold references that are resolved against the current
            // session's root before being stored.
            if (attName.equalsIgnoreCase("EquipmentDbid") ||
                attName.equalsIgnoreCase("AckOperatorDbid") ||
                attName.equalsIgnoreCase("InstructionsTextDbid") ||
                attName.equalsIgnoreCase("InstructionsOperatorDbid") ||
                attName.equalsIgnoreCase("GenerationOperatorDbid"))
            {
                try
                {
                    // resolve the exported node path to the local dbid
                    if (!attValue.equals("0"))
                        attValue = session.getRoot().evalToNode(attValue).getDbNodeData().getDbidObject().toString();
                }
                catch (CoreExpressionException e)
                {
                    // An unresolvable path becomes "0", the same value that is kept unchanged
                    // above for no reference, so the record is still inserted with that reference
                    // empty.
                    attValue = "0";
                    String msg = e.toString();
                    if (trace.general)
                        trace.error(msg);
                    session.logError(0, msg);
                }
            }

            // A value the record refuses is logged with the parse position and skipped, and the
            // remaining attributes are still applied.
            if (!eventR.set(attName, attValue))
            {
                String msg = "Illegal value \"" + attValue + "\" for attribute \"" + attName + "\" in " +
                             getSourceLocation();
                if (trace.general)
                    trace.error(msg);
                session.logError(0, msg);
            }
        }
        try
        {
            EventRequestProcessor.insertXMLEvent(eventR, session);

            // Only a successful insert reaches the batch counter; a failed insert is logged below
            // and not counted.
            doCommit(false);
        }
        catch (Exception er)
        {
            String msg = "Error inserting CoreEventRecord : " + er.toString();
            if (trace.general)
                trace.error(msg);
            session.logError(0, msg);
        }
    }

    /**
     * Reporting-action records are built the same way, but without path resolution or a new
     * session; the current session is used only for error logging.
     */
    public void processRARecord(String name, Attributes atts)
    {
        CoreRARecord raRecord = new CoreRARecord();

        for (int i = 0; i < atts.getLength(); i++)
        {
            boolean setStatus = raRecord.set(atts.getLocalName(i), atts.getValue(i));
            if (!setStatus)
            {
                String msg = "Illegal value \"" + atts.getValue(i) + "\" for attribute \"" + atts.getLocalName(i) +
                             "\" in " + getSourceLocation();
                if (trace.general)
                    trace.error(msg);
                session.logError(0, msg);
            }
        }

        try
        {
            CoreRARecordManager.insertXMLReportingActionRecord(raRecord);

            doCommit(false);
        }
        catch (Exception e)
        {
            String msg = "Exception inserting CoreRARecord : " + e.toString();
            if (trace.general)
                trace.error(msg);
            session.logError(0, msg);
        }
    }

    /**
     * Commits the shared event database when the counter reaches exactly 100 or when forced, then
     * resets the counter to 0. Errors from the commit are traced and rethrown unchecked, and the
     * outer catch traces and wraps them once more. When a commit throws, the counter is not reset
     * and only climbs past 100, so after that only a forced call commits.
     */
    private void doCommit(boolean force)
    {
        ++recordsSinceCommit;
        if ((recordsSinceCommit == 100) || force)
        {
            try
            {
                if (trace.detail)
                    trace.info("Commiting Event and RA records to database");

                try
                {
                    CoreDatabaseServer.getEventDB().commit();
                }
                catch (Exception e)
                {
                    if (trace.general)
                        trace.error(e.toString());
                    throw new CJRuntimeException(e.toString());
                }

                recordsSinceCommit = 0;
            }
            catch (Exception e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.toString());
            }
        }
    }

    /**
     * open is given the session that was just closed; a failure to open is rethrown unchecked and
     * ends processEventRecord for that element.
     */
    private void switchToNewDataSession()
    {
        session.close();

        try
        {
            session = CoreDataSession.open(session);
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException(e.toString());
        }
    }

    /**
     * Closes whichever session is current: the last one opened by processEventRecord, or the
     * constructor's session if no event record was read.
     */
    public void parsingFinshed()
    {
        session.close();
    }
}
