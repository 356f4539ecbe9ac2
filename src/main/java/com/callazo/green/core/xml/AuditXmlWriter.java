/*
 * Exports the audit log as XML by handing the writer and indent to the audit database, turning any
 * database failure into an unchecked exception.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;

/**
 * Writes the audit log records of the open system as XML (the audit export).
 */
public final class AuditXmlWriter
{
    private static final CJTrace trace = new CJTrace(AuditXmlWriter.class);

    private final XmlPrintWriter out;
    private final int indent;

    public AuditXmlWriter(XmlPrintWriter out, int indent)
    {
        this.out = out;
        this.indent = indent;
    }

    public void write()
    {
        try
        {
            // The audit database writes its own records to out, starting at the given indent.
            CoreDatabaseServer.getAuditDB().toXml(out, indent);
        }
        catch (DatabaseException e)
        {
            // Tracing is optional, but the exception below is thrown either way.
            if (trace.general)
                trace.error("Unexpected exception while writing the audit log to XML: ", e);
            throw new CJRuntimeException(e.toString());
        }
    }
}
