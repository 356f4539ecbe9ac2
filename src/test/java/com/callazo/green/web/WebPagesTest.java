/*
 * Builds one shared system in start(), then has each test drive WebTestSystem.Browser sessions
 * through login, page requests and posted message bundles, checking the HTML and script text
 * returned. start() writes files first (the view copied from a classpath resource, the equipment
 * zip) and then creates, in one writable session, the nodes that refer to them, commits, writes
 * trend samples and adds an alarm. Tests share that data and the alarmId field, so each test
 * navigates with its own session and its own lcount sequence. The helpers bundle, treeNode, at and
 * group are package-visible statics, and at and group are also imported by ReportsTest.
 */
package com.callazo.green.web;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventRequestServiceFactory;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.trend.CoreMetaDataCriteriaBuilder;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendHistorianServiceFactory;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.web.WebTestSystem.Browser;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The pages of the web UI after the login, as a browser and its scripts ask for them, behind the
 * licence check, on a Derby system with an area (floor1: a room, a point, the graphics builder's
 * view of it, a schedule, an alarm report), an equipment (ahu1: its status page made from its
 * equipment file, a trend log with samples) and a site in the network tree: the main page's trees
 * and an area; a point's value live and commanded, the alarm list and an acknowledge; the view's
 * page and the equipment's status page; the trend, schedule and report pages, and the logout.
 */
class WebPagesTest
{
    /**
     * Record id of the alarm added at the end of start(); the acknowledge request sends it as
     * startid.
     */
    private static long alarmId;

    @BeforeAll
    static void start() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0", "product.config.events=bacnet");
        WebTestSystem.start("webpages1", "Secret-1", false);
        // stop() stops these two services by name before the web system; "TrendHistorianService"
        // is the name given here.
        ServiceManager.addService(new EventRequestServiceFactory());
        ServiceManager.addService(new TrendHistorianServiceFactory("TrendHistorianService"));
        File system = Core.getSystemDirectory();
        // floor1's view, saved by the graphics builder: a number showing zone_temp's present value, editable
        File view = new File(system, "views/floor1.view");
        // The resource is looked up next to this class; the same File is added to floor1's action
        // set below, which is how the area page gets its graphic.
        FileUtils.copyURLToFile(WebPagesTest.class.getResource("floor1.view"), view);
        // ahu1's equipment file: the values of its status page
        File equipment = new File(system, "programs/ahu.equipment");
        // FileOutputStream cannot create missing directories, so the programs folder is made
        // first.
        equipment.getParentFile().mkdirs();
        // The equipment file is a zip with one entry; closing the stream at the end of the try
        // writes the archive's directory, so the file is complete before makeEquipmentPages reads
        // it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            zip.putNextEntry(new ZipEntry("ahu_status.xml"));
            // The expression is resolved against the equipment, so it reads ahu1's zone_temp
            // (20.25), not floor1's (21.5).
            zip.write(("<status title=\"AHU 1 status\"><value label=\"Zone temperature\" expression=\"zone_temp/present_value\" digits=\"1\"/>"
                    + "</status>").getBytes(StandardCharsets.UTF_8));
        }
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            CloneNodeHelper.createChildByClone(floor, "/defs/core/new_area", "room1", true).setDisplayName("Room 1");
            // Its present value 21.5 appears in the area page's pN(...) script, which the point
            // test matches to find the primitive's id.
            CoreNode point = floor.createChild((short) 4, "zone_temp");
            point.setAttribute(CoreNode.PRIV_EDIT, "214");
            point.createChild((short) 404, "present_value").setValueString("21.5");
            // The view is added and saved while the session is open, so it is part of the commit
            // below.
            ActionSetFileManager floorFiles = new ActionSetFileManager(floor);
            floorFiles.add(view);
            floorFiles.save();

            // This program node is passed to makeEquipmentPages together with the cloned
            // definition.
            CoreNode program = cs.getExpectedNode("/defs/gcps").createChild((short) 200, "ahu");
            // a CMnet equipment (its definition gets the status page) and its control program, made as the configuration tool makes them
            CoreNode definition = cs.getExpectedNode("/defs/master/cmnet/equdef").clone(cs.getExpectedNode("/defs/equipment"), "ahu");
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/cmnet/new_equipment", "ahu1", true);
            ahu.setDisplayName("AHU 1");
            ahu.setAttribute(CoreNode.DEFINITION, definition.getPath());
            // its action set holds its equipment file, whose pages the server makes when it builds the definition
            CoreNode ahuFile = ahu.getCoreNodeAttribute(CoreNode.ACTION_SET).createChild((short) 47, "file");
            // The path is stored in portable form and marked as an "equip" process file, the same
            // zip written above.
            ahuFile.setValueString(PlatformUtility.makePortablePath(equipment));
            ahuFile.setAttribute(CoreNode.PROCESS_TYPE, "equip");
            ahu.createChild((short) 4, "zone_temp").createChild((short) 404, "present_value").setValueString("20.25");
            // Runs after the action set's file entry is set, since the status page comes from that
            // file's ahu_status.xml.
            EquipmentPageMaker.makeEquipmentPages(program, definition, "ahu", null, null);

            // A trend log under ahu1 with historical trending on; its "~trend" child is a report
            // node bound to the trend graph definition in category "default".
            CoreNode trend = ahu.createChild((short) 230, "zt_trend");
            trend.setDisplayName("Zone temperature trend");
            ((CoreBooleanNode) trend.createChild((short) 401, "historical_trending_enable")).setValue(true);
            CoreReportNode graph = (CoreReportNode) trend.createChild((short) 35, "~trend");
            graph.setDefinition("~trendgraph");
            graph.setAttribute(CoreNode.ACTION_INSTANCE, "/defs/reports/~trendgraph/facets");
            graph.setAttribute(CoreNode.ACTION_CATEGORY, "default");

            // the network tree: a site, shown there because its action set is named (action-set)
            CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true).setDisplayName("Site 1");

            // A report instance named "alarms" in category "default"; the last test opens it with
            // c=default&i=alarms.
            new ReportCoreInstanceCreator().createReportInstance(floor, new ReportDefinition("alarms", "alarmlist", "Alarms", "default", null));
            // Committed before the trend database is written, while cs stays open for the metadata
            // criteria below.
            cs.commit();

            // six samples of the last hour
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            TrendActionFactory factory = trendDB.getDbActionFactory();
            DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();
            // With true the metadata for the trend's path is created if absent, so the appender
            // has a target.
            MetaDataObjectBean md = factory.createTrendDatasourcesInserter(connector).findOrCreateMetaData(new CoreMetaDataCriteriaBuilder(cs), trend.getPath(), true);
            List<CoreTrendRecord> samples = new ArrayList<>();
            // Six samples start one hour (3,600,000 ms) back at 10-minute (600,000 ms) steps: i =
            // 0..5 gives t0 to t0 + 50 min with values 20..25, so the trend page shows 20.0 first
            // and 25.0 last.
            long t0 = System.currentTimeMillis() - 3_600_000L;
            for (int i = 0; i < 6; i++)
            {
                CoreTrendRecord r = new CoreTrendRecord();
                r.setTimestamp(new Date(t0 + i * 600_000L));
                // Sequence numbers run 1 to 6, one per sample.
                r.setSequenceNumber(i + 1);
                r.setValueAsReal(20 + i);
                samples.add(r);
            }
            factory.createTrendAppender(connector).addRecords(md, new TrendSampleSequenceContainer(samples));
        }

        // No equipment dbid is set here, unlike the alarm in ReportsTest; the alarm list test
        // expects "Unknown source" for it.
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setRecordType(6);
        alarm.setShortText("Disk space low");
        alarm.setMessageText("Disk space low on the server");
        alarm.setCategory("system");
        // Acknowledgement is required, so the alarm list offers "Acknowledge" and the ACK action
        // has something to do.
        alarm.setAckRequired(true);
        // Integer division drops the milliseconds: 1,700,000,123,456 ms becomes 1,700,000,123,000.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        alarm.setGenerationTime(now);
        alarm.setReceiptTime(now);
        CoreEventRecordManager.addRecord(alarm);
        // Read after addRecord, and kept for the ACK request in the point and alarm test.
        alarmId = alarm.getRecordID();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Services are stopped in the reverse of their use, before the web system they run in.
        ServiceManager.stop("TrendHistorianService");
        ServiceManager.stop("EventRequestProcessor");
        WebTestSystem.stop();
    }

    /** A message bundle to a registrant of a realm, as the pages' script posts it. */
    static String bundle(String realm, String registrant, String body)
    {
        // Channel, message and sequence ids are fixed at 1; body is inserted unescaped, so callers
        // pass well-formed XML such as "<TREE/>".
        return "<MESSAGES realmId=\"" + realm + "\" channelId=\"1\"><MESSAGE messageTypeId=\"request\" consumerId=\"" + registrant
                + "\" messageId=\"1\" form=\"xml\" priority=\"1\" seqnum=\"1\"><BODY>" + body + "</BODY></MESSAGE></MESSAGES>";
    }

    /** The tree node of that name in a tree answer: its attributes and contents (key -> value). */
    static Map<String, String> treeNode(String answer, String name) throws Exception
    {
        // getElementsByTagName walks all descendants in document order, so nested TREENODE
        // elements are visited too, parents before children.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("TREENODE");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element node = (Element) nodes.item(i);
            Map<String, String> values = new HashMap<>();
            // CONTENT elements of nested children are also read into this node's map; the first
            // node whose "name" entry matches is returned.
            NodeList contents = node.getElementsByTagName("CONTENT");
            for (int c = 0; c < contents.getLength(); c++)
                values.put(((Element) contents.item(c)).getAttribute("key"), ((Element) contents.item(c)).getAttribute("value"));
            // id and treeid are put after the contents, so they win over any CONTENT with the same
            // key.
            values.put("id", node.getAttribute("id"));
            values.put("treeid", node.getAttribute("treeid"));
            if (name.equals(values.get("name")))
                return values;
        }
        // fail throws, so the null is never returned; it only satisfies the compiler.
        fail("no tree node " + name + " in " + answer);
        return null;
    }

    /** A location's page, with the session and the count of the navigation. */
    static String at(String uri, String wbs, int count)
    {
        // For example at("/x?a=reports", "W", 2) gives "/x?a=reports&wbs=W&lcount=2", and at("/x",
        // "W", 2) gives "/x?wbs=W&lcount=2".
        return uri + (uri.contains("?") ? "&" : "?") + "wbs=" + wbs + "&lcount=" + count;
    }

    /**
     * Returns capture group 1 of the first match, so the regex must have a group; no match fails
     * the test with the whole text.
     */
    static String group(String text, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    @Test
    void mainPageTreeAreaAndWrongPassword() throws Exception
    {
        // the login page shows no logo whose checksum does not match: an empty link, not "#", which would
        // make the browser load the login page again and so replace the token of its form
        Browser stranger = new Browser();
        assertFalse(stranger.send("/~index", null).body.contains("<img src=\"#\""), stranger.body);
        stranger.login("alice", "wrong");
        // The failed login's redirect target is the page that carries the error message.
        assertTrue(stranger.send(stranger.location, null).body.contains("Operator authentication failed."), stranger.body);

        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // Following the login redirect yields the main page with its tree script.
        browser.send(browser.location, null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("new Tree(\"geoTree\", navRealm, null)"), browser.body);

        // the tree's script asks for its nodes; Floor 1 opens (twice: its page binds the session anew),
        // then the tree expands it and Room 1 opens at the path its node gives
        String tree = browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant", "<TREE/>")).body;
        String floor = treeNode(tree, "Floor 1").get("id");
        assertEquals("netTree", treeNode(tree, "Site 1").get("treeid"));
        // Each navigation in a session takes the next lcount, so these use 1 and 2 and the Room 1
        // page uses 3.
        for (int count = 1; count <= 2; count++)
            assertTrue(browser.send(at(treeNode(tree, "Floor 1").get("navpath"), wbs, count), null).body.contains("id=\"view\""), browser.body);
        // The parent is the id that Floor 1 got in the first tree answer, so the children come
        // from the same session's tree.
        String children = browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant",
                "<TREE><TREENODE action=\"reqchildren\" treeid=\"geoTree\" parent=\"" + floor + "\"/></TREE>")).body;
        browser.send(at(treeNode(children, "Room 1").get("navpath"), wbs, 3), null);
        assertTrue(browser.body.contains("<h2 id=\"location\">Room 1</h2>") && browser.body.contains("No graphic is attached"), browser.body);
        // lcount must match the last navigation's count (3) for the action set of Room 1.
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=3&asid=", null);
        assertTrue(browser.body.contains("new DisplayAction( \"graphics\", 0, \"graphics\", \"Graphics\""), browser.body);
    }

    @Test
    void pointValueLiveAndCommandedAlarmsAcknowledged() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        String page = browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null).body;
        // The primitive id is found by the value 21.5 that floor1's own point shows in the page
        // script.
        String prim = group(page, "new pN\\(\"(prim_\\d+)\", true, 21.5,");
        // The first update is posted before the other session submits; the loop below then polls
        // with plain updates.
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("pageRealm", "PrimitiveRegistrant", "<PRIMITIVE_UPDATE firstUpdate=\"true\"/>"));

        // another operator commands the point from the same page; this page's next update shows it
        Browser other = new Browser();
        String otherWbs = other.login("alice", "Secret-1").wbs();
        other.send(at("/~abspath/trees/geographic/floor1", otherWbs, 1), null);
        // The second session has its own primitive id for the same point, so it is captured
        // separately.
        String otherPrim = group(other.body, "new pN\\(\"(prim_\\d+)\", true, 21.5,");
        other.send("/_common/servlet/lvl5/msg?wbs=" + otherWbs, bundle("pageRealm", "PrimitiveRegistrant",
                "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"" + otherPrim + "\">23.5</P></PRIMITIVE_SUBMIT>"));
        assertTrue(other.body.contains("frameManager.postComplete();"), other.body);
        String update = "setPrimitiveMasterValue(\"" + prim + "\", \"23.5\")";
        // Polls at most 50 times at 100 ms, about five seconds, until the commanded 23.5 arrives.
        for (int i = 0; i < 50 && !browser.body.contains(update); i++)
        {
            Thread.sleep(100);
            browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("pageRealm", "PrimitiveRegistrant", "<PRIMITIVE_UPDATE/>"));
        }
        assertTrue(browser.body.contains(update), browser.body);

        // the alarm list with its texts, and the alarm acknowledged
        long geographic;
        try (CoreDataSession cs = CoreDataSession.open())
        {
            // The root's dbid is the location of the alarm queries, so alarms anywhere under it
            // are listed.
            geographic = cs.getExpectedNode("/trees/geographic").getDbid();
        }
        assertTrue(browser.send(at("/~abspath/trees/geographic?a=alarms", wbs, 2), null).body.contains("var systemNormal = "), browser.body);
        String query = "wbs=" + wbs + "&location=" + geographic + "&view=0";
        browser.send("/_common/servlet/lvl5/eventrequest?" + query + "&startid=0&count=100", null);
        assertTrue(browser.body.contains("\"Disk space low\"") && browser.body.contains("Category: System"), browser.body);
        assertTrue(browser.body.contains("\"Unknown source\"") && browser.body.contains("\"Acknowledge\""), browser.body);
        assertFalse(browser.body.contains("??"), browser.body);
        // The same query parameters are used for the ACK and for the polling of updates, with
        // startid naming the alarm.
        browser.send("/_common/servlet/lvl5/eventaction?" + query + "&type=ACK&startid=" + alarmId, null);
        for (int i = 0; i < 50 && !browser.body.contains("Acknowledged by: Alice"); i++)
        {
            Thread.sleep(100);
            browser.send("/_common/servlet/lvl5/eventupdate?" + query, null);
        }
        assertTrue(browser.body.contains("Acknowledged by: Alice"), browser.body);
    }

    @Test
    void graphicViewAndEquipmentStatusPages() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        String page = browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null).body;
        // The region's class and position come from the copied floor1.view file.
        assertTrue(page.contains("<div id=\"region0\" class=\"style1\" style=\"position:absolute; left:40px; top:30px;"), page);
        assertTrue(page.contains("cjControl(\"prim_"), page);
        // The stylesheet's numbered name is taken from the page and fetched under the system's
        // name, webpages1, passed to start.
        String styles = group(page, "href=\"(embeddedstyles\\d+\\.css)\"");
        assertTrue(browser.send("/webpages1/generated/floor1.view/lvl5/" + styles, null).body.contains(".style1 {"), browser.body);

        browser.send(at("/~abspath/trees/geographic/floor1/ahu1?a=properties", wbs, 2), null);
        assertTrue(browser.body.contains("<h2 class=\"title\">AHU 1 status</h2>"), browser.body);
        // digits="1" rounds the 20.25 of ahu1's point to one decimal, giving 20.3.
        assertTrue(browser.body.contains("Zone temperature</td><td class=\"value\"><span id=\"prim_") && browser.body.contains(">20.3</span>"), browser.body);
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=2&asid=", null);
        // lcount=2 matches the properties navigation just made.
        assertTrue(browser.body.contains("new DisplayActionInstance('default', 'Default', 'status'"), browser.body);
    }

    @Test
    void trendSchedulesReportPagesAndLogout() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/ahu1?a=trends", wbs, 1), null);
        assertTrue(browser.body.contains("<h2 class=\"title\">Zone temperature trend</h2>"), browser.body);
        // The first and last of the six samples, 20 and 25, formatted to one decimal.
        assertTrue(browser.body.contains("<td>20.0</td>") && browser.body.contains("<td>25.0</td>"), browser.body);

        // floor1's schedules: a weekly one added from the page
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 2), null);
        assertTrue(browser.body.contains("Floor 1: Occupancy"), browser.body);
        // The hidden loc field carries floor1's dbid, which the submit must name.
        String loc = group(browser.body, "name=\"loc\" value=\"(\\d+)\"");
        // Posts two periods, s0 and s1, which the reloaded page shows as "8:0:0:0 Occupied;
        // 17:0:0:0 Unoccupied;" on Mon to Fri.
        browser.send("/_common/servlet/lvl5/schedulesubmit?wbs=" + wbs, "req=c&loc=" + loc + "&cat=occupancy&type=20&level=0&bits=01111100&s0="
                + enc("occupied,8:0:0:0") + "&s1=" + enc("unoccupied,17:0:0:0"));
        assertEquals(200, browser.code, browser.body);
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 3), null);
        assertTrue(browser.body.contains("<td>Mon Tue Wed Thu Fri</td>"), browser.body);
        assertTrue(browser.body.contains("8:0:0:0 Occupied; 17:0:0:0 Unoccupied;"), browser.body);

        // floor1's alarm report: its page, then the report it shows
        browser.send(at("/~abspath/trees/geographic/floor1?a=reports&c=default&i=alarms", wbs, 4), null);
        // The src attribute is HTML-escaped, so "&amp;" is turned back into "&" before the URL is
        // requested.
        String report = group(browser.body, "<iframe id=\"report\"[^>]* src=\"([^\"]*)\"").replace("&amp;", "&");
        // The report names its location by the path from the root, here "Geographic / Floor 1".
        assertTrue(browser.send(report, null).body.contains("Geographic / Floor 1"), browser.body);

        browser.send("/_common/servlet/lvl5/logout?menuaction=logout&wbs=" + wbs, null);
        // Logout redirects to "/", and servertest then reports the same wbs as no longer valid.
        assertEquals("/", browser.location);
        assertTrue(browser.send("/_common/servlet/lvl5/servertest?wbs=" + wbs, null).body.contains("\"isWbsValid\": false"), browser.body);
    }
}
