/*
 * Replaces an incoming XHTML document handler with an XhtmlObjectDocumentHandler before passing it
 * to the grouped-tree formatter, and otherwise behaves like GroupedTreeFormatter.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlObjectDocumentHandler;

import java.io.Writer;

import org.xml.sax.ContentHandler;

public class GroupedTreeObjectFormatter extends GroupedTreeFormatter
{
    private static final CJTrace trace = new CJTrace(GroupedTreeObjectFormatter.class);

    public GroupedTreeObjectFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }


    @Override
    public void setDocumentHandler(ContentHandler handler)
    {
        // A handler of any other type, or any handler when no report context is set, is passed on
        // unchanged.
        if (reportContext != null)
        {
            if (handler instanceof XhtmlDocumentHandler)
            {
                XhtmlDocumentHandler xhtmlDocumentHandler = (XhtmlDocumentHandler) handler;
                Writer writer = ((XhtmlDocumentHandler) handler).getXhtmlOStreamWriter();
                // The replacement writes to the original handler's output stream when it has one,
                // and to its writer otherwise.
                if (xhtmlDocumentHandler.getHandlerOStream() == null)
                {
                    handler = new XhtmlObjectDocumentHandler(writer, this.reportContext);
                }
                else
                {
                    try
                    {
                        handler = new XhtmlObjectDocumentHandler(xhtmlDocumentHandler.getHandlerOStream(), this.reportContext);
                    }
                    catch (CJException e)
                    {
                        // If building the stream-based handler fails, the stack trace is printed
                        // and the original handler is passed on.
                        e.printStackTrace();
                    }
                }
            }
        }
        super.setDocumentHandler(handler);
    }

}//class
