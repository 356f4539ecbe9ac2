/*
 * Renders the life sciences footer into a SAX handler that tracks table nesting, and checks that
 * no row starts outside a table and that the last table started is the e-signature table with
 * exactly two column elements.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/** The life sciences PDF footer: its rows stand in tables, and the signature table has two columns. */
class FormatterTest
{
    @Test
    void lifeSciencesFooterRowsStandInTables() throws Exception
    {
        // The report context reads an empty stream; only its formatter is used, with its resources
        // then set by hand.
        Formatter formatter = new ReportContext(new ByteArrayInputStream(new byte[0]), new Operator()).getFormatter();
        formatter.langResource = new PropertyResource(Locale.ENGLISH, "main");
        formatter.columnWidthResource = new PropertyResource(Locale.ENGLISH, "ReportSizes");
        StringBuilder events = new StringBuilder();
        formatter.renderer.setHandler(new DefaultHandler() {
            int tables;
            public void startElement(String uri, String local, String qName, Attributes atts)
            {
                // tables counts open table elements, so it is 0 only between tables; a tr seen
                // then is logged as outside a table.
                tables += "table".equals(local) ? 1 : 0;
                events.append(tables == 0 && "tr".equals(local) ? "row outside a table;" : "")
                      .append("table".equals(local) ? "|table " + atts.getValue("id") : "").append("col".equals(local) ? " col" : "");
            }
            public void endElement(String uri, String local, String qName)
            {
                tables -= "table".equals(local) ? 1 : 0;
            }
        });
        formatter.setLifeSciencesPDFReportFooter("7.5");
        assertFalse(events.toString().contains("row outside a table"), events.toString());
        // endsWith means nothing was logged after the two cols, so no later table or col followed
        // the signature table; a third col would leave the log ending in "col col col" and fail.
        assertTrue(events.toString().endsWith("|table LifeSciencesRootFooterESignTable col col"), events.toString());
    }
}
