/*
 * Runs an alarm query through ReportManager against a freshly created Derby test system and checks
 * that only the matching event reaches the SAX handler. The before-all method enters the test
 * systems, then creates and opens one named report1 in tools mode before any record is added; the
 * after-all method leaves it. The handler turns start tags and text into one string, which the
 * assertions search.
 */
package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** An alarm report request run on a new Derby system writes the matching events to its output. */
class AlarmReportTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("report1");
        CoreDatabaseServer.open("report1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    private static void event(String text, long time) throws Exception
    {
        // Both records share the record type, category and equal generation and receipt times, and
        // differ only in text and time.
        CoreEventRecord r = new CoreEventRecord();
        r.setRecordType(6);
        r.setShortText(text);
        r.setCategory("system");
        r.setGenerationTime(new Date(time));
        r.setReceiptTime(new Date(time));
        CoreEventRecordManager.addRecord(r);
    }

    @Test
    void alarmReportToOutput() throws Exception
    {
        // Integer division drops the milliseconds, so 1234567 becomes 1234000; the two events are
        // then two seconds and one second before it.
        long now = System.currentTimeMillis() / 1000 * 1000;
        event("Disk space low", now - 2000);
        event("Fan fault", now - 1000);

        // The query selects the short text of alarms whose short text equals Fan fault.
        Document query = new SAXBuilder().build(new StringReader(
                "<query><get-alarm><where><equals field='short-text'>Fan fault</equals></where>"
              + "<select><field>short-text</field></select></get-alarm></query>"));
        StringBuilder out = new StringBuilder();
        // The report runs as the operator of a service session named AlarmReport, over the
        // geographic tree.
        new ReportManager().process(query, new ServiceUserSession("AlarmReport").getOperator(), List.of("/trees/geographic"), new DefaultHandler()
        {
            public void startElement(String uri, String local, String q, Attributes a) { out.append('<').append(q).append('>'); }
            public void characters(char[] ch, int start, int len) { out.append(ch, start, len); }
        }, null);
        System.out.println(out);
        assertTrue(out.toString().contains("Fan fault"), out.toString());
        // The where clause must filter out the other event.
        assertFalse(out.toString().contains("Disk space low"), out.toString());
    }
}
