package com.callazo.green.web;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.FileWriteRARequestProcessor;
import com.callazo.green.core.repactions.RAServiceRequest;
import com.callazo.green.core.repactions.RAServiceRequestQ;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.WebTestSystem.Browser;
import com.callazo.green.web.util.ReportsLogoUtility;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import static com.callazo.green.web.WebPagesTest.at;
import static com.callazo.green.web.WebPagesTest.group;
import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The reports of a location, behind the licence check, on a new Derby system with an area (floor1,
 * with an alarm and a schedule) and a site in the network tree with a device: the Reports tab lists
 * the ad hoc reports and "add new report"; reports added from its page are run on screen, as PDF
 * and as CSV; the shell's "report run" and a file reporting action write the alarm list as PDF (the
 * shell also the ad hoc alarms, and the system audit log, database audit being licensed); a report
 * logo whose file name is of no image type is refused.
 */
class ReportsTest
{
    private static long floorId;
    private static long siteId;

    @BeforeAll
    static void start() throws Exception
    {
        // Three features are licensed: bacnet events, the filewrite reporting action used by
        // shellAndFileActionWriteTheAlarmListAsPdf, and database audit for the system audit log
        // written as audit.csv.
        LicensedState.begin("WC", "WS", "8.0", "product.config.events=bacnet", "product.config.reportingactions=filewrite",
                "product.config.features=databaseaudit");
        // Every test logs in as alice with the password given here.
        WebTestSystem.start("reports1", "Secret-1", false);
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            CoreNode site = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true);
            site.setDisplayName("Site 1");
            CoreNode network = CloneNodeHelper.createChildByClone(site, "/defs/master/bacnet/new_network", "net1", true);
            CoreNode device = CloneNodeHelper.createChildByClone(network, "/defs/master/bacnet/new_device", "dev1", true);
            device.setDisplayName("Boiler Controller");
            device.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
            // an equipment of floor1 with a point, attached to the device (the device's link to it)
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "ahu1", true);
            // an equipment is stored with its control program (it is a delta master of its definition)
            ahu.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "ahu").getPath());
            ahu.setDisplayName("AHU 1");
            ahu.createChild((short) 242, "zone_temp").setDisplayName("Zone Temperature");
            // as CoreEquipmentNode.assignToDeviceHelper leaves it: the device's program link, the
            // equipment's device, and the equipment in the network tree too
            device.createChild((short) 2, "program1_ahu1").setCoreNodeAttribute(CoreNode.TARGET, ahu);
            ahu.setCoreNodeAttribute(CoreNode.DEVICE, device);
            ahu.addToTrees(device.getTreeType());
            cs.commit();
            // The dbids are read after the commit. The alarm, the added reports, the schedule and
            // the file action all address floor1 and site1 by these ids.
            floorId = floor.getDbid();
            siteId = site.getDbid();
        }
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setRecordType(6);
        alarm.setShortText("Disk space low");
        alarm.setCategory("system");
        // an alarm of floor1 (the levels of a location's alarms, as the event processor sets them)
        alarm.setEquipmentDbid(floorId);
        try (CoreDataSession cs = CoreDataSession.open())
        {
            // The levels are read in a session opened after the writable one closed, so floor1 is
            // already committed and can be found by its dbid.
            alarm.setLevels(EventRequestProcessor.getLevels(floorId, cs));
        }
        // Drops the milliseconds, so 12,345,678 ms becomes 12,345,000. Generation and receipt time
        // get the same whole-second value.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        alarm.setGenerationTime(now);
        alarm.setReceiptTime(now);
        CoreEventRecordManager.addRecord(alarm);
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    /** Adds a report at a location from the "add new report" page's form (the create command) and opens its page. */
    private static String add(Browser browser, String wbs, long location, String definition, String name) throws Exception
    {
        browser.send("/_common/servlet/lvl5/action", "wbs=" + wbs + "&action=create&id=" + location + "&reportcatname=default&reportname="
                + enc(definition) + "&displayname=" + enc(name));
        // The create answer names the new report's page only in the script call that opens it.
        // group fails the test, showing the body, if that call is missing.
        String uri = group(browser.body, "parent\\.main\\.navigateActionPane\\('([^']*)'\\)");
        browser.send(at(uri, wbs, 10), null);
        // The returned source carries type=xhtml, which callers swap for type=pdf or type=csv.
        // Without it the replace would leave the URL unchanged and the PDF check would fail.
        return group(browser.body, "<iframe id=\"report\"[^>]* src=\"([^\"]*)\"").replace("&amp;", "&");
    }

    @Test
    void reportsTabListsAdhocReportsAndAddNewReport() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=reports", wbs, 1), null);
        // Asks for the action set with the same count (1) the page was opened with.
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        assertTrue(browser.body.contains("new DisplayActionInstance('~alarms', 'Alarms'"), browser.body);
        assertTrue(browser.body.contains("new DisplayActionInstance('add_new_report', 'Add New Report...'"), browser.body);
        // An area of the geographic tree does not list the network status report; site1 below
        // does.
        assertFalse(browser.body.contains("'~network-status'"), browser.body);
        // the ad hoc alarm report of the area, with the operator's own parameters
        browser.send(at("/~abspath/trees/geographic/floor1?a=reports&c=default&i=~alarms", wbs, 2), null);
        // The iframe source is HTML-escaped, so &amp; is turned back into & before the URL is
        // sent.
        String report = group(browser.body, "<iframe id=\"report\"[^>]* src=\"([^\"]*)\"").replace("&amp;", "&");
        assertTrue(browser.send(report, null).body.contains("<div>Disk space low"), browser.body);

        // the page of "add new report": the definitions a report can be made from at the area
        browser.send(at("/~abspath/trees/geographic/floor1?a=reports&c=default&i=add_new_report", wbs, 3), null);
        assertTrue(browser.body.contains("<option value=\"alarmlist\">Alarm List</option>"), browser.body);
        assertTrue(browser.body.contains("<option value=\"scheduleinstance\">"), browser.body);

        // a location of the network tree lists the network status report
        browser.send(at("/~abspath/trees/network/site1?a=reports", wbs, 4), null);
        // Uses the same count (4) as site1's page.
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=4&asid=", null);
        assertTrue(browser.body.contains("new DisplayActionInstance('~network-status', 'Network Status'"), browser.body);
    }

    @Test
    void addedReportsRunOnScreenAsPdfAndCsv() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null);
        String report = add(browser, wbs, floorId, "alarmlist", "Floor alarms");
        assertTrue(browser.send(report, null).body.contains("<div>Disk space low"), browser.body);
        // A PDF body starts with %PDF. The CSV is checked only for the alarm's text.
        assertTrue(browser.send(report.replace("type=xhtml", "type=pdf"), null).body.startsWith("%PDF"), browser.body);
        assertTrue(browser.send(report.replace("type=xhtml", "type=csv"), null).body.contains("Disk space low"), browser.body);

        report = add(browser, wbs, floorId, "pointlist", "Floor points");
        assertTrue(browser.send(report, null).body.contains("<div>Zone Temperature"), browser.body);
        assertTrue(browser.send(report.replace("type=xhtml", "type=pdf"), null).body.startsWith("%PDF"), browser.body);
        assertTrue(browser.send(report.replace("type=xhtml", "type=csv"), null).body.contains("Zone Temperature"), browser.body);

        browser.send(at("/~abspath/trees/network/site1", wbs, 2), null);
        report = add(browser, wbs, siteId, "~network-status", "Site status");
        assertTrue(browser.send(report, null).body.contains("<div>Boiler Controller"), browser.body);
        assertTrue(browser.send(report.replace("type=xhtml", "type=pdf"), null).body.startsWith("%PDF"), browser.body);
        assertTrue(browser.send(report.replace("type=xhtml", "type=csv"), null).body.contains("Boiler Controller"), browser.body);

        // a schedule of floor1, then its schedule instance report
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 3), null);
        // Creates the schedule on floor1 by its dbid. The five set bits come out as Mon Tue Wed
        // Thu Fri, and the periods at 8:0:0:0 and 17:0:0:0 as 8:00 AM to 5:00 PM in the report
        // below.
        browser.send("/_common/servlet/lvl5/schedulesubmit?wbs=" + wbs, "req=c&loc=" + floorId + "&cat=occupancy&type=20&level=0&bits=01111100&s0="
                + enc("occupied,8:0:0:0") + "&s1=" + enc("unoccupied,17:0:0:0"));
        report = add(browser, wbs, floorId, "scheduleinstance", "Floor schedules");
        // the area under its parent (root first), the schedule's priority, days and periods
        String body = browser.send(report, null).body;
        // The >= 0 check is needed. If Geographic were missing, indexOf gives -1, which lies below
        // any position of Floor 1, so the ordering check alone would pass.
        assertTrue(body.indexOf("<div>Geographic") >= 0 && body.indexOf("<div>Geographic") < body.indexOf("<div>Floor 1"), body);
        assertTrue(body.contains("<div>Normal") && body.contains("<div>Mon Tue Wed Thu Fri") && body.contains("Occupied from 8:00 AM to 5:00 PM"), body);
        // a column for each level of the tree (Geographic, Floor 1, AHU 1) under Location, then priority and schedule
        assertTrue(body.contains("cols=\"5\" id=\"dataTable\""), body);
    }

    @Test
    void csvKeepsAReplacedAccentInItsField() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The point stays under ahu1 for the rest of the class. The other point list checks
            // use contains, so an extra point does not affect them.
            cs.getExpectedNode("/trees/geographic/floor1/ahu1").createChild((short) 242, "mixed_air").setDisplayName("Mixed Air Temp\u00e9rature");
            cs.commit();
        }
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null);
        // A display name of its own, because addedReportsRunOnScreenAsPdfAndCsv adds "Floor
        // points" at the same location of the same system.
        String report = add(browser, wbs, floorId, "pointlist", "Floor points csv");
        // the accent is written as a space inside the point's quoted field
        String csv = browser.send(report.replace("type=xhtml", "type=csv"), null).body;
        assertTrue(csv.contains("\"Mixed Air Temp rature\""), csv);
    }

    @Test
    void reportLogoUnderANameOfNoImageTypeIsRefused() throws Exception
    {
        // a valid image sent as logo.jsp: refused, and nothing is written to the logo folder the web server serves
        Browser browser = new Browser();
        // Only this login's session cookies are used; the upload URL carries no wbs.
        browser.login("alice", "Secret-1").wbs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The multipart body is written by hand, so its boundary must be the b0 given in the
        // Content-Type header.
        HttpURLConnection http = (HttpURLConnection) new URL(WebTestSystem.url("/_common/servlet/lvl5/reportslogo?method=upload")).openConnection();
        http.setRequestProperty("Cookie", String.join("; ", browser.cookies.values()));
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream())
        {
            // The part declares image/png and holds a real PNG, so only the .jsp file name marks
            // it as no image. The blank line (CRLF CRLF) ends the part's headers.
            out.write("--b0\r\nContent-Disposition: form-data; name=\"logo\"; filename=\"logo.jsp\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            // The closing boundary ends with -- and a CRLF.
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // 417 is the status expected for the refused upload.
        assertEquals(417, http.getResponseCode());
        File logos = new ReportsLogoUtility().getReportsLogoFolder();
        // The folder may not exist if nothing was ever uploaded. An absent folder and an empty one
        // both pass.
        assertArrayEquals(new String[0], logos.exists() ? logos.list() : new String[0]);
    }

    @Test
    void shellAndFileActionWriteTheAlarmListAsPdf() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The custom report instance named alarms at floor1. The shell runs it as "report run
            // custom alarms", and the file action addresses it as
            // /trees/geographic/floor1/~reports/alarms.
            new ReportCoreInstanceCreator().createReportInstance(cs.getNode(floorId), new ReportDefinition("alarms", "alarmlist", "Alarms", "default", null));
            cs.commit();
        }
        CJProduct.setDeveloper(true);
        Operator alice;
        String alicePath;
        try (CoreDataSession cs = CoreDataSession.open())
        {
            // The action names its operator by node path, while the shell session takes an
            // Operator object.
            alicePath = Operator.getOperatorNode(cs, "alice").getPath();
            alice = Operator.constructOperatorObject(Operator.getOperatorNode(cs, "alice"));
        }
        // Logged before the shell runs, so the audit.csv written below already holds it.
        AuditLog.logSystemToolActivity("Reports checked");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoreWriter writer = new CoreWriter(out, "test", CoreWriter.Type.TEXT);
        // NO_START lets the streams and the user be set before the commands run. The output names
        // are relative, and the files are read from the base directory below.
        CoreProcess gsh = CoreProcess.init.exec("gsh", new String[]{"gsh", "-c", "cd /trees/geographic/floor1; report run custom alarms shell.pdf; report run builtin ~alarms shell-alarms.pdf; report run builtin ~audit-log-system audit.csv"}, null, CoreProcess.NO_START);
        // Output and errors share one writer, so any error text shows up in the assertion
        // messages.
        gsh.stdout = gsh.stderr = writer;
        gsh.setUser(new TelnetUserSession(alice, "127.0.0.1", writer));
        gsh.start();
        gsh.waitFor();
        // Flushed before out is read, so no text is left in the writer.
        writer.flush();
        File shellPdf = new File(CJProductDirectories.getBaseDir(), "shell.pdf");
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Report generated"), out.toString(StandardCharsets.UTF_8));
        // ISO-8859-1 maps each byte to one char, so binary PDF content decodes without error and
        // only the %PDF header is checked.
        assertTrue(new String(Files.readAllBytes(shellPdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // the ad hoc ~alarms, which the runner formats in the life-sciences context
        File alarmsPdf = new File(CJProductDirectories.getBaseDir(), "shell-alarms.pdf");
        assertTrue(new String(Files.readAllBytes(alarmsPdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"), out.toString(StandardCharsets.UTF_8));
        // the system audit log (database audit, licensed) holds the system activity
        assertTrue(Files.readString(new File(CJProductDirectories.getBaseDir(), "audit.csv").toPath()).contains("Reports checked"), out.toString(StandardCharsets.UTF_8));

        // a file reporting action of an alarm at floor1: alice's alarm list as PDF (format 1)
        File actionPdf = new File(CJProductDirectories.getBaseDir(), "action");
        CoreRARecord record = new CoreRARecord();
        record.setConfigText(FileWriteRARequestProcessor.formatConfigText(actionPdf.getAbsolutePath(), false, "true",
                alicePath, "/trees/geographic/floor1/~reports/alarms", "1"));
        record.setRALocation(floorId);
        FileWriteRARequestProcessor action = new FileWriteRARequestProcessor(new RAServiceRequestQ(10));
        // initialize runs before the first request is processed.
        action.initialize();
        // processRequest is called directly on this thread, and the status is checked right after
        // it returns.
        RAServiceRequest request = new RAServiceRequest(RAServiceRequest.TYPE_RA_TEST, RAServiceRequest.PRIORITY_TEST, record, null, new CJObservableValueImpl<>(""));
        action.processRequest(request);
        assertEquals("File was updated successfully.", request.getStatus());
        // The action appended .pdf to the extensionless name it was given.
        assertTrue(new String(Files.readAllBytes(new File(actionPdf.getPath() + ".pdf").toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
