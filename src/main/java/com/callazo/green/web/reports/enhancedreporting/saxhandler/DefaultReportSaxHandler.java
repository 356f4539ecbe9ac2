package com.callazo.green.web.reports.enhancedreporting.saxhandler;

import java.io.OutputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the report output handlers (PDF, XHTML, Excel, CSV...): a SAX handler that receives the
 * formatted report as SAX events and writes the document to the output stream given at
 * construction (null for handlers that write to a Writer of their own). Every event is ignored
 * unless a subclass handles it.
 */
public class DefaultReportSaxHandler extends DefaultHandler
{
    /**
     * May be null. Handlers that write through a Writer of their own leave it null and do not use
     * it.
     */
    protected final OutputStream outputStream;

    public DefaultReportSaxHandler(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    /**
     * @return the stream the document is written to, or null
     */
    public OutputStream getHandlerOStream()
    {
        // Returns the constructor argument unchanged.
        return outputStream;
    }
}
