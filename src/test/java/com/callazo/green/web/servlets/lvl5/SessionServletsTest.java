package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What a logged-in browser asks of the root web app's servlets on a Derby system: the alarm list
 * and its counts (event servlets), a live value (MsgServlet: binders made, a value registered),
 * a manual command (ManualCommandServlet: whereami; at a node that is gone, the page reloads) and a
 * client action (ActionServlet); downloads and exports (DownloadSystemDocuments: a system file, the
 * system archive; ViewLogServlet: the logs, read with CR LF line ends into an array at any offset);
 * a report as PDF (EnhancedReportingServlet, at a report of the location's reports tab).
 */
class SessionServletsTest
{
    /**
     * All tests share one browser and one session, in no set order.
     */
    static Browser browser = new Browser();
    static String wbs;

    @BeforeAll
    static void start() throws Exception
    {
        WebTestSystem.start("websession1", "Secret-1", false);
        wbs = browser.login("alice", "Secret-1").wbs();
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    /** A message bundle to the live-value registrant, as the page scripts post it. */
    static String bundle(String body)
    {
        // The body is inserted as it is, so callers must pass well-formed XML.
        return "<MESSAGES realmId=\"main\" channelId=\"1\"><MESSAGE messageTypeId=\"t\" consumerId=\"PrimitiveRegistrant\" "
                + "messageId=\"1\" form=\"xml\" priority=\"1\" seqnum=\"1\"><BODY>" + body + "</BODY></MESSAGE></MESSAGES>";
    }

    @Test
    void alarmsLiveValueManualCommandAndClientAction() throws Exception
    {
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setRecordType(6);
        alarm.setShortText("Disk space low");
        alarm.setMessageText("Disk space low on the server");
        alarm.setCategory("system");
        alarm.setCritical(true);
        alarm.setAckRequired(true);
        // Generation and receipt times share one value, cut to whole seconds.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        alarm.setGenerationTime(now);
        alarm.setReceiptTime(now);
        CoreEventRecordManager.addRecord(alarm);

        browser.send("/_common/servlet/lvl5/eventrequest?wbs=" + wbs, null);
        assertTrue(browser.body.contains("dataCache.addEvent( new EventRow(") && browser.body.contains("\"Disk space low\""), browser.body);
        // The record id is set by addRecord and appears quoted in the row.
        assertTrue(browser.body.contains("\"" + alarm.getRecordID() + "\""), browser.body);
        browser.send("/_common/servlet/lvl5/eventupdate?wbs=" + wbs, null);
        // The update sends the count of alarms waiting for acknowledgement as a master value.
        assertTrue(browser.body.contains("Pb.find('totalWaitingForACKPrimitive').setMasterValue('"), browser.body);

        // the binders of the location are made, then a value is registered and sent with its value
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("<CANCEL_CHANGES/>"));
        assertTrue(browser.body.contains("frameManager.setActionButtonState(true);"), browser.body);
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("<PRIMITIVE_REGISTER "
                + "location=\"/trees/config/system/passwordpolicyinfo/lockoutpolicyinfo\" expression=\"lockoutduration\"/>"));
        // The lockout duration comes back as the number primitive prim_101 with the value 30.
        assertTrue(browser.body.contains("new pN(\"prim_101\", false, 30, "), browser.body);
        assertTrue(browser.body.contains("PrimitiveRequestManager.registrationComplete(\"lockoutduration\""), browser.body);

        browser.send("/_common/servlet/lvl5/manualcommand?wbs=" + wbs + "&action=whereami", null);
        // The popup text begins with the escaped "\n\r".
        assertTrue(browser.body.contains("top.popup(\"\\n\\rGeographic(geographic)"), browser.body);
        assertTrue(browser.body.contains("Action button: Graphics(graphics)"), browser.body);

        browser.send("/_common/servlet/lvl5/action?wbs=" + wbs + "&action=canOperViewStartLocation&operName=alice&operStartLoc="
                + enc("/trees/geographic"), null);
        assertTrue(browser.body.contains("window.parent.canOperViewStartLocation(true)"), browser.body);
    }

    @Test
    void manualCommandAtANodeThatIsGoneReloadsThePage() throws Exception
    {
        // No node has id 999999999, so the page is reloaded and its navigation busy state is
        // cleared.
        browser.send("/_common/servlet/lvl5/manualcommand?wbs=" + wbs + "&action=whereami&id=999999999", null);
        assertTrue(browser.body.contains("parent.main.reloadActionPage()") && browser.body.contains("parent.main.setNavBusy(false);"), browser.body);
    }

    /** The names of the entries of a zip. */
    static List<String> entries(byte[] zip) throws Exception
    {
        List<String> names = new ArrayList<>();
        // getNextEntry returns null after the last entry.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    @Test
    void downloadsAndExports() throws Exception
    {
        File reports = new File(CoreProduct.getSystemDir(), "reports");
        // The reports folder may not exist yet in a new system, so it is made first.
        reports.mkdirs();
        Files.writeString(new File(reports, "energy.reportdesign").toPath(), "<report/>");

        // a file of the system, the system archive, the logs of a day
        browser.send("/_common/servlet/lvl5/dsys?wbs=" + wbs + "&type=reportdesign&path=energy.reportdesign", null);
        assertEquals("<report/>", browser.body);
        browser.send("/_common/servlet/lvl5/dsys?wbs=" + wbs + "&type=archive&path=system.zip", null);
        assertEquals("application/zip", browser.type);
        // The archive holds only the report design written above, named by its path under the
        // system folder.
        assertEquals(List.of("reports/energy.reportdesign"), entries(browser.bytes));

        // A web log line makes sure that some day folder holds web.txt.
        FileLogger.getLogger(FileLogger.WEB).println("web log line");
        // The first folder that holds web.txt gives the day to ask for.
        String day = CJProductDirectories.getLogsDir().listFiles(dir -> new File(dir, "web.txt").exists())[0].getName();
        browser.send("/_common/servlet/lvl5/viewlog?wbs=" + wbs + "&path=" + day, null);
        assertTrue(entries(browser.bytes).contains("web.txt"), entries(browser.bytes).toString());
    }

    @Test
    void logTextReadIntoAnArrayAtAnOffset() throws Exception
    {
        // the log download turns each line end into CR LF
        InputStream in = new ViewLogServlet().new LinuxToDosTextFileInputStream(new ByteArrayInputStream("ab\ncd".getBytes()));
        byte[] b = new byte[8];
        // The 5 input bytes become 6 because "\n" becomes "\r\n". The read starts at offset 2, so
        // the first two bytes stay zero.
        assertEquals(6, in.read(b, 2, 6));
        assertEquals("\0\0ab\r\ncd", new String(b, StandardCharsets.US_ASCII));
    }

    @Test
    void reportAsPdf() throws Exception
    {
        // a report at the location from the alarm list definition, as the reports tab makes a new one
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            new ReportCoreInstanceCreator().createReportInstance(cs.getExpectedNode("/trees/geographic"),
                    new ReportDefinition("alarms", "alarmlist", "Alarms", "default", null));
            cs.commit();
        }
        // a new login sees it on the location's reports tab: the page opens it (the report runs), then asks for the PDF
        Browser reader = new Browser();
        String session = reader.login("alice", "Secret-1").wbs();
        // The session's binders are made first, as the location page needs them.
        reader.send("/_common/servlet/lvl5/msg?wbs=" + session, bundle("<CANCEL_CHANGES/>"));
        reader.send("/~abspath/trees/geographic?wbs=" + session + "&a=reports&c=default&i=alarms", null);
        // Opening the report page runs the report, and the PDF can be asked for only after that.
        assertEquals(200, reader.code, reader.body);
        reader.send("/_common/servlet/lvl5/enhancedreporting?wbs=" + session + "&type=pdf", null);
        assertEquals("application/pdf", reader.type);
        // A PDF file begins with "%PDF".
        assertTrue(reader.body.startsWith("%PDF"), reader.body);
    }
}
