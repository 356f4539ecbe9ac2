package com.callazo.green.web;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventRequestServiceFactory;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.web.WebTestSystem.Browser;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Date;

import static com.callazo.green.web.WebPagesTest.at;
import static com.callazo.green.web.WebPagesTest.bundle;
import static com.callazo.green.web.WebPagesTest.group;
import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The tabs and the manual command line of a location in the web UI, over HTTP behind the licence
 * check, on a new Derby system with an area (floor1: a view with an editable number) holding an
 * equipment attached to a controller (ahu1): tab clicks without licence faults, the Status tab, a refused value's message,
 * the manual commands help, find and go, the alarm counts of a location, the occupancy shown
 * on the Schedules tab, and the tree's delete-controller action refused without the simple network
 * tree.
 */
class LocationTabsJobsTest
{
    /**
     * floor1's dbid, taken at setup for the alarm count request.
     */
    private static long floor1;

    @BeforeAll
    static void start() throws Exception
    {
        // a registered licence (no registration box); the program data inside the installation, as
        // install/ holds it (the command line's script folders are below it)
        LicensedState.begin("WC", "WS", "8.0", "product.config.events=bacnet", "license.state=registered");
        // Set before the system starts, so the start sees it.
        System.setProperty("cjprogramdata.dir", "programdata");
        WebTestSystem.start("loctabs1", "Secret-1", false);
        // Event requests are served only once this service is added. stop() removes it by name
        // before the web system stops.
        ServiceManager.addService(new EventRequestServiceFactory());
        File view = new File(Core.getSystemDirectory(), "views/floor1.view");
        FileUtils.copyURLToFile(WebPagesTest.class.getResource("floor1.view"), view);
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            CoreNode point = floor.createChild((short) 4, "zone_temp");
            point.setAttribute(CoreNode.PRIV_EDIT, "214");
            point.createChild((short) 404, "present_value").setValueString("21.5");
            ActionSetFileManager floorFiles = new ActionSetFileManager(floor);
            floorFiles.add(view);
            floorFiles.save();
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "ahu1", true);
            // an equipment is stored with its control program (it is a delta master of its definition)
            ahu.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "ahu").getPath());
            ahu.setDisplayName("AHU 1");
            floor1 = floor.getDbid();
            // attached to a controller, as CoreEquipmentNode.assignToDeviceHelper leaves it
            CoreNode site = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true);
            CoreNode network = CloneNodeHelper.createChildByClone(site, "/defs/master/bacnet/new_network", "net1", true);
            CoreNode device = CloneNodeHelper.createChildByClone(network, "/defs/master/bacnet/new_device", "dev1", true);
            // The controller's child program1_ahu1 targets ahu1. The controller-link test opens
            // this path.
            device.createChild((short) 2, "program1_ahu1").setCoreNodeAttribute(CoreNode.TARGET, ahu);
            ahu.setCoreNodeAttribute(CoreNode.DEVICE, device);
            // ahu1 is also added to the controller's tree type, so it appears under the device as
            // well as under floor1.
            ahu.addToTrees(device.getTreeType());
            cs.commit();
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        ServiceManager.stop("EventRequestProcessor");
        WebTestSystem.stop();
    }

    @Test
    void twentyTabClicksAddNoLicenceFaultNorBox() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // Twenty clicks alternate between floor1's default tab (odd counts) and its alarms tab
        // (even counts). The count rises with each click and is sent as lcount too.
        for (int count = 1; count <= 20; count++)
        {
            browser.send(at("/~abspath/trees/geographic/floor1" + (count % 2 == 0 ? "?a=alarms" : ""), wbs, count), null);
            browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=" + count + "&asid=", null);
            assertTrue(browser.body.contains("new DisplayAction("), browser.body);
            assertFalse(browser.body.contains("license_registration_problem"), browser.body);
        }
        long geographic;
        try (CoreDataSession cs = CoreDataSession.open())
        {
            geographic = cs.getExpectedNode("/trees/geographic").getDbid();
        }
        // An event request over the whole geographic tree must not mention the licence node.
        browser.send("/_common/servlet/lvl5/eventrequest?wbs=" + wbs + "&location=" + geographic + "&view=0&startid=0&count=100", null);
        assertFalse(browser.body.contains("/trees/config/license"), browser.body);
    }

    @Test
    void statusTabShowsTheLocationsStatus() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=status", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("<h2 class=\"title\">Floor 1: Status</h2>"), browser.body);
        assertTrue(browser.body.contains("<td>AHU 1</td>") && browser.body.contains("<td class=\"state\">No communication</td>"), browser.body);
    }

    @Test
    void statusTabListsAnEquipmentAssignedToAProgrammableControllerWithItsController() throws Exception
    {
        // the installation's drivers and the example program in the system; Quay Hall's Crane Drive
        // assigned to a Programmable Controller by the configuration tool's own calls (device type,
        // control program, Assign Equipment)
        FileUtils.copyDirectory(new File("install/drivers"), new File(Core.getSystemDirectory(), "drivers"));
        FileUtils.copyFileToDirectory(new File("install/programs/example_integrator.equipment"), new File(Core.getSystemDirectory(), "programs"));
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode hall = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "quay_hall", true);
            hall.setDisplayName("Quay Hall");
            CoreEquipmentNode crane = (CoreEquipmentNode) CloneNodeHelper.createChildByClone(hall, "/defs/master/bacnet/new_equipment", "crane_drive", true);
            crane.setDisplayName("Crane Drive");
            crane.setDefinition("example_integrator");
            CoreHWDevice pier = (CoreHWDevice) CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network/site1/net1"),
                    "/defs/master/bacnet/new_device", "pier_controller", true);
            pier.setDisplayName("Pier Controller");
            // The order follows the configuration tool: first the device type, then the newest
            // matching driver, then the attach.
            pier.instantiateDevice("generic", "programmable_controller", false, null);
            DeviceNodeHelper controller = new DeviceNodeHelper(pier);
            controller.replaceDriver(CoreHWDevice.getLatestDriverDefinitionFromPattern("drv_programmable_controller_*"), null, false);
            assertTrue(controller.attachEquipment(crane));
            cs.commit();
        }
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/quay_hall?a=status", wbs, 1), null);
        // site1 and net1 got no display names, so the controller path shows their cloned defaults
        // New Site and New Network.
        assertTrue(browser.body.contains("<td>Crane Drive</td><td>/Network/New Site/New Network/Pier Controller/Crane Drive</td>"), browser.body);
    }

    @Test
    void refusedValueShowsItsMessage() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        assertTrue(browser.send(browser.location, null).body.contains("var DisplayError = {"), browser.body);
        // The floor1 view's editable number, read with its current value 21.5.
        String prim = group(browser.send(at("/~abspath/trees/geographic/floor1", wbs, 1), null).body, "new pN\\(\"(prim_\\d+)\", true, 21.5,");
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("pageRealm", "PrimitiveRegistrant",
                "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"" + prim + "\">oops</P></PRIMITIVE_SUBMIT>"));
        // "oops" is not a number, so the page's DisplayError shows the message. The quotes arrive
        // escaped.
        assertTrue(browser.body.contains("main.DisplayError.coreError('A value could not be set.', 'The value \\\"oops\\\" is not valid"), browser.body);
    }

    @Test
    void manualCommandsHelpFindAndGo() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(browser.location, null);
        // The tree is requested once, empty, before any find or go.
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant", "<TREE/>"));
        browser.send(at("/~abspath/trees/geographic", wbs, 1), null);
        assertTrue(command(browser, wbs, "help").contains("Version"), browser.body);
        // The three search words must all find ahu1.
        assertTrue(command(browser, wbs, "find EQUIPMENT").contains("/trees/geographic/floor1/ahu1"), browser.body);
        assertTrue(command(browser, wbs, "find BEQU").contains("/trees/geographic/floor1/ahu1"), browser.body);
        assertTrue(command(browser, wbs, "find CAT_EQUIPMENT").contains("/trees/geographic/floor1/ahu1"), browser.body);
        assertTrue(command(browser, wbs, "go floor1/ahu1").contains("top.jumpToTreeLocation('/trees/geographic/floor1/ahu1'"), browser.body);
        // the main page's jump selects the node in its tree: the select the tree asks for answers it
        String tree = browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant",
                "<TREE><TREENODE action=\"select\" treeid=\"geoTree\" path=\"/trees/geographic/floor1/ahu1\"/></TREE>")).body;
        assertTrue(tree.contains("action=\"select\"") && tree.contains("AHU 1"), tree);
    }

    @Test
    void equipmentOpensAtItsControllersLink() throws Exception
    {
        // the equipment's link below its controller (LINK) shows the equipment's own tabs, not a blank page
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/network/site1/net1/dev1/program1_ahu1", wbs, 1), null);
        assertTrue(browser.body.contains("<span id=\"locationWaitingForACKPrimitive\">"), browser.body);
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        assertTrue(browser.body.contains("'/~abspath/trees/geographic/floor1/ahu1?as=action-set&a=status&c=default&i=default&f=welcome'"), browser.body);
    }

    @Test
    void deletingAControllerIsRefusedAndDeletesNothingWithoutTheSimpleNetworkTree() throws Exception
    {
        // an equipment of its own in floor1; the refusal must leave it in the database
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode vav = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic/floor1"), "/defs/master/bacnet/new_equipment", "vav1", true);
            vav.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "vav").getPath());
            vav.setDisplayName("VAV 1");
            cs.commit();
        }
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(browser.location, null);
        // Tree node ids come only from replies: the full tree gives Floor 1's id, and its children
        // give VAV 1's id.
        String tree = browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant", "<TREE/>")).body;
        String children = browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant",
                "<TREE><TREENODE action=\"reqchildren\" treeid=\"geoTree\" parent=\"" + WebPagesTest.treeNode(tree, "Floor 1").get("id") + "\"/></TREE>")).body;
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, bundle("navRealm", "TreeUpdateRegistrant",
                "<TREE><TREENODE action=\"deleteController\" treeid=\"geoTree\" id=\"" + WebPagesTest.treeNode(children, "VAV 1").get("id") + "\"/></TREE>"));
        assertTrue(browser.body.contains("Deleting a controller is not allowed in this system."), browser.body);
        try (CoreDataSession cs = CoreDataSession.open())
        {
            assertEquals("VAV 1", cs.getExpectedNode("/trees/geographic/floor1/vav1").getDisplayName());
        }
    }

    private static String command(Browser browser, String wbs, String command) throws Exception
    {
        long geographic;
        try (CoreDataSession cs = CoreDataSession.open())
        {
            geographic = cs.getExpectedNode("/trees/geographic").getDbid();
        }
        // The command is URL-encoded and run with the geographic root as the current location, so
        // "go floor1/ahu1" is relative to it.
        return browser.send("/_common/servlet/lvl5/manualcommand?wbs=" + wbs + "&action=" + enc(command) + "&id=" + geographic, null).body;
    }

    @Test
    void alarmCountsOfALocationAreItsOwn() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setRecordType(6);
        alarm.setShortText("Disk space low");
        alarm.setCategory("system");
        alarm.setAckRequired(true);
        // Whole seconds only, for example 1700000000123 ms becomes 1700000000000.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        alarm.setGenerationTime(now);
        alarm.setReceiptTime(now);
        CoreEventRecordManager.addRecord(alarm);
        String page = browser.send(at("/~abspath/trees/geographic/floor1?a=alarms", wbs, 1), null).body;
        assertTrue(page.contains("<span id=\"locationWaitingForACKPrimitive\">"), page);
        browser.send("/_common/servlet/lvl5/eventrequest?wbs=" + wbs + "&location=" + floor1 + "&view=0&startid=0&count=100", null);
        // The system alarm belongs to no location under floor1. floor1's own count stays 0 while
        // the total count does not.
        assertTrue(browser.body.contains("('locationWaitingForACKPrimitive').setMasterValue('0')"), browser.body);
        assertFalse(browser.body.contains("('totalWaitingForACKPrimitive').setMasterValue('0')"), browser.body);
    }

    @Test
    void schedulesTabShowsTheOccupancy() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 1), null);
        assertTrue(browser.body.contains("Current value: Unoccupied</p>"), browser.body);
        // occupied every day from midnight
        String loc = group(browser.body, "name=\"loc\" value=\"(\\d+)\"");
        browser.send("/_common/servlet/lvl5/schedulesubmit?wbs=" + wbs, "req=c&loc=" + loc + "&cat=occupancy&type=20&level=0&bits=11111111&s0="
                + enc("occupied,0:0:0:0"));
        assertEquals(200, browser.code, browser.body);
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 2), null);
        assertTrue(browser.body.contains("Current value: Occupied</p>"), browser.body);
    }

    @Test
    void scheduleFormWithTheSecondTransitionLeftBlankAddsTheSchedule() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 1), null);
        String loc = group(browser.body, "name=\"loc\" value=\"(\\d+)\"");
        // the form's fields as the browser posts them, the second transition left blank (no day set:
        // the value now stays as the other test expects)
        browser.send("/_common/servlet/lvl5/schedulesubmit", "wbs=" + wbs + "&req=c&loc=" + loc + "&cat=occupancy&type=20&level=0&bits=00000000&s0="
                + enc("occupied,6:45:0:0") + "&s1=");
        assertEquals(200, browser.code, browser.body);
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 2), null);
        assertTrue(browser.body.contains("<td>6:45:0:0 Occupied; </td>"), browser.body);
    }

    @Test
    void refusedScheduleEntryShowsItsMessage() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 1), null);
        String loc = group(browser.body, "name=\"loc\" value=\"(\\d+)\"");
        browser.send("/_common/servlet/lvl5/schedulesubmit", "wbs=" + wbs + "&req=c&loc=" + loc + "&cat=occupancy&type=20&level=0&bits=01111100&s0="
                + enc("occupied,7:45") + "&s1=" + enc("unoccupied,19:15:0:0"));
        assertTrue(browser.body.contains("parent.main.DisplayError.coreError('A value could not be set.', 'CoreDateNode: corrupt time content \\\"7:45\\\""), browser.body);
        // Its valid second transition is not stored either.
        assertFalse(browser.send(at("/~abspath/trees/geographic/floor1?a=schedules", wbs, 2), null).body.contains("19:15:0:0 Unoccupied"), browser.body);
    }
}
