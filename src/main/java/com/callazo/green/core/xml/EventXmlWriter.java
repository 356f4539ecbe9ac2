/*
 * Exports the event database as XML. One data session is opened for the export. The event records
 * handed to the callback by the event database are written first, then all reporting-action
 * records, each to the same writer at the same indent. Any failure is traced and rethrown as an
 * unchecked exception, and the session is closed in every case.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordException;
import com.callazo.green.core.repactions.CoreRARecordManager;

import java.util.List;

public final class EventXmlWriter
{
    private static final CJTrace trace = new CJTrace(EventXmlWriter.class);

    private XmlPrintWriter out;

    private int indent;

    public EventXmlWriter(XmlPrintWriter out, int indent)
    {
        this.out = out;
        this.indent = indent;
    }

    public void write()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            session.setContext(0);

            writeEventTable(session);

            // Event records come before reporting-action records, which is the order the two
            // tables take in the export.
            writeReportingActionTable();
        }
        catch (Exception e)
        {
            if (trace.general)
                trace.error("Unexpected exception while writing events to XML: ", e);
            throw new CJRuntimeException(e.toString());
        }
        finally
        {
            // The null check covers a failure in CoreDataSession.open, where no session exists to
            // close.
            if (session!=null)
                session.close();
        }
    }

    private void writeEventTable(final CoreDataSession session) throws Exception
    {
        if (trace.verbose)
            trace.info("Entering writeEventTable() method ");

        // The session parameter is final so the callback can pass it to each record's toXml; the
        // callback returns true for every record.
        CoreDatabaseServer.getEventDB().processEventRecords(new EventFilter(), new EventDB.EventRecordProcessor()
        {
            public boolean process(CoreEventRecord record)
            {
                record.toXml(out, session, indent);
                return true;
            }
        });

        if (trace.verbose)
            trace.info("Exiting writeEventTable() method ");
    }

    /**
     * Public so the reporting-action table can be written without the event table; unlike event
     * records, these need no session.
     */
    public void writeReportingActionTable()
    {
        if (trace.verbose)
            trace.info("Entering writeReportingActionTable() method ");

        List raTable = null;
        try
        {
            // A failure to read reporting actions is traced and then fails the write, so an
            // incomplete export is not taken as complete.
            raTable = CoreRARecordManager.getAllRAs();
        }
        catch (CoreRARecordException e)
        {
            if (trace.general)
                trace.error("Exception selecting RA Records " + e.toString());
            throw new CJRuntimeException(e.toString());
        }

        if (trace.detail)
            trace.info("Writing the Reporting Action Records to XML");
        // A null list from getAllRAs writes no records, the same as an empty one.
        if (raTable != null)
        {
            for (int i = 0; i < raTable.size(); ++i)
            {
                ((CoreRARecord) raTable.get(i)).toXml(out, indent);
            }
        }

        if (trace.verbose)
            trace.info("Exiting writeReportingActionTable() method ");
    }
}
