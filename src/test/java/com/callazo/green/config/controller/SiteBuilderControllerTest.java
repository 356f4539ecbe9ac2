/*
 * Drives the site builder controller without a window against one system created for the whole
 * class. The @BeforeAll method begins the licensed state, creates and opens the system and adds an
 * admin operator with a known password, and @AfterAll leaves it. Each test opens that system
 * through a TestFoundation, adds nodes with its helpers, saves and shuts down. Where persistence
 * is checked, a second TestFoundation opens it again and the nodes are read back through a
 * CoreDataSession. All tests share the one system, so what one saves stays for the next, and their
 * reference names differ so their paths do not collide.
 */
package com.callazo.green.config.controller;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.LicensedState;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.controller.test.TestCreatePropertyEditorUIInteraction;
import com.callazo.green.config.controller.test.TestFoundation;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.SystemPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;
import com.callazo.green.config.foundation.test.properties.TestEditNodeInteraction;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The part of the site builder window that runs without a window: its controller with the trees,
 * tasks and database lord, driven as the window's actions drive them (through the project's own
 * headless harness, TestFoundation). The system is a new Derby system, made and opened behind the
 * licence check (a web server licence of the WC family with the BACnet protocol and the generic
 * vendor's devices): the tool then shows the source trees too.
 */
class SiteBuilderControllerTest {

    @BeforeAll
    static void newSystemWithAnOperator() throws Exception {
        // The licence is begun before the system is created, so creating and opening it run under
        // it. Its protocol and device lists are what the BACnet and CMnet adds and the generic and
        // alc definitions used later rely on.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet,cmnet", "product.config.devices=generic/*,alc/*");
        CoreTestSystems.enter();
        CoreTestSystems.create("site");
        // The system must be open here for the operator below to be created and its password set
        // through a data session.
        CoreDatabaseServer.open("site", false, false, CoreDatabaseServer.TOOLS_MODE);
        // The login id "admin" is the operator looked up below and used by every
        // openDatabaseDoNotUpgrade call. The display name "Admin" is what the first test reads
        // from the user session.
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "admin"; }
            public String getDisplayName() { return "Admin"; }
            public String getSubjectId() { return "admin"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        // The password is set and committed in a session of its own, before any test logs in with
        // admin and pw123456.
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "admin").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
    }

    @AfterAll
    static void leave() {
        // Runs once after every test, undoing the enter made in the setup.
        CoreTestSystems.leave();
    }

    @Test
    void logsInBuildsBothTreesEditsSavesAndCountsPoints() throws Exception {
        // shutdown sits in finally, so it runs whether or not an assertion fails, before the next
        // test opens the same system.
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            assertEquals("Admin", sitebuilder.getUserSession().getDisplayName());

            // Each tree's root is found by the tree type of its view attributes; the area and the
            // network go directly under these roots.
            CoreNode geo = sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType());
            CoreNode area = sitebuilder.addArea(geo, "Floor 1", "floor1", null, "first floor");
            CoreNode network = sitebuilder.addBACnetNetwork(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "MS/TP 1", "mstp1", 1001, MediaType.MS_TP, "trunk 1");
            // Tree view 1 holds the geographic tree and view 2 the network tree, as the two
            // assertion messages state.
            TreeViewLord trees = sitebuilder.getSiteBuilderController().getTreeViewLord();
            assertNotNull(trees.getTreeView(1).getTreeViewNode(area), "the geographic tree shows the new area");
            assertNotNull(trees.getTreeView(2).getTreeViewNode(network), "the network tree shows the new network");
            // the window's trees expand a node by its children's categories and drag with this task
            assertTrue(geo.hasChildrenOfCategory(2) && network.getParent().hasChildrenOfCategory(4));
            assertNotNull(sitebuilder.getSiteBuilderController().getTaskLord().getTask(DragAndDropTask.class));

            // The lambda plays the editor window: it sets the field and returns true to accept.
            // The change is then pending in the database manager but not yet saved.
            sitebuilder.createEditorSimulateUI(area, ui -> {
                ((AreaPropertiesEditor) ui.getEditor()).getDisplayNameField().setValue("First Floor");
                return true;
            });
            // Modified before the save and not after it shows that the save wrote what was
            // pending. The read in a fresh session then finds the new display name at the area's
            // reference-name path.
            assertTrue(sitebuilder.getDatabaseManager().isModified());
            sitebuilder.saveDatabase();
            assertFalse(sitebuilder.getDatabaseManager().isModified());
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                assertEquals("First Floor", cs.getExpectedNode("/trees/geographic/floor1").getDisplayName());
            }

            // startCounting walks from the geographic root; no point-bearing nodes are added under
            // that tree, so the total is 0.
            CoreNodeElement count = new CoreNodeElement();
            count.startCounting(geo, false, null);
            assertEquals(0, count.getTotalSp());
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void theUserInterfaceLearnsTheRunModeItStartsIn() {
        // The list collects every run mode the observer reports. The one-element array lets the
        // anonymous user interface reach the controller it is handed to, since a local captured by
        // the inner class must be effectively final.
        List<RunMode.Mode> modes = new ArrayList<>();
        SiteBuilderController[] controller = new SiteBuilderController[1];
        controller[0] = new SiteBuilderController(new SiteBuilderController.UserInterface() {
            // The observer is registered in setupUI, during initialize, and the assertion expects
            // exactly one report: the Normal mode that initialize is given.
            public void setupUI() { controller[0].getFoundation().getRunMode().addRunModeObserver(modes::add, false); }
            public void showUI(boolean show) { }
            public void shutdownComplete() { }
        });
        controller[0].initialize(RunMode.Mode.Normal, null, null, null);
        assertEquals(List.of(RunMode.Mode.Normal), modes);
    }

    @Test
    void addsASiteAnAreaANetworkARouterAndADeviceThatTheReopenedSystemHolds() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            // The driver zips go into the current system's drivers folder before the devices are
            // added, so the router and device can take their drivers from it. Their names are the
            // ones checked after reopening.
            File drivers = new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers");
            driver(drivers, "drv_generic_router_1-00", "BACNET-DRIVER");
            driver(drivers, "drv_generic_device_1-00", "BACNET-DRIVER");

            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Main Site", "mainsite", 7, "the campus");
            // A new site starts with its group cache set to none.
            assertTrue(site.isGroupCacheSetToNone());
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 1600, MediaType.BACNET_IP, "ip trunk");
            // the generic vendor's router and device definitions are the choices, their drivers come from the drivers folder
            CoreBACnetHWDevice router = sitebuilder.addBACnetDeviceRouter(ip, "Router 1", "router1", "Generic BACnet Router", Boolean.FALSE,
                    null, "127.0.0.2", "255.255.255.0", "127.0.0.1", 1001, null, "first router");
            assertNotNull(router);
            CoreBACnetNetwork mstp = sitebuilder.addBACnetNetwork(router, "MS/TP", "mstp", 1700, MediaType.MS_TP, "field bus");
            // The device's definition is given as "generic_device" and 1002 is the number its
            // reopened node reports.
            assertNotNull(sitebuilder.addBACnetDevice(mstp, "VAV 1", "vav1", "Generic BACnet Device", "generic_device", null, 5, null, null, null,
                    1002, null, "first device"));
            sitebuilder.addArea(sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType()), "Floor 2", "floor2", null, "second floor");
            // the network tree shows the site with what it holds
            assertNotNull(sitebuilder.getSiteBuilderController().getTreeViewLord().getTreeView(2).getTreeViewNode(site));
            // Everything is saved before shutdown, and the second foundation below reopens the
            // system, so only what the save stored can pass its checks.
            sitebuilder.saveDatabase();
        } finally {
            sitebuilder.shutdown();
        }

        // A second harness logs in again. The nodes are looked up by paths of reference names that
        // follow the nesting built above: site, network, router, network, device.
        TestFoundation reopened = new TestFoundation();
        try {
            reopened.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                // The site number 7 given to addSite comes back after reopening.
                assertEquals(7, ((CoreSiteNode) cs.getExpectedNode("/trees/network/mainsite")).getSiteNumber());
                CoreHWDevice device = (CoreHWDevice) cs.getExpectedNode("/trees/network/mainsite/ip/router1/mstp/vav1");
                assertEquals(1002, device.getDeviceNumber());
                // The definition is the "generic_device" chosen when the device was added, found
                // under the generic vendor's BACnet device types.
                assertEquals("/defs/bacnet/generic/devicetypes/device-module/generic_device", device.getCoreNodeAttribute(CoreNode.DEFINITION).getPath());
                // Each device's driver definition name is the reference name written into the XML
                // of its zip by driver.
                assertEquals("drv_generic_device_1-00", device.getDriver().getDefinitionName());
                assertEquals("drv_generic_router_1-00", ((CoreHWDevice) cs.getExpectedNode("/trees/network/mainsite/ip/router1")).getDriver().getDefinitionName());
                assertEquals("Floor 2", cs.getExpectedNode("/trees/geographic/floor2").getDisplayName());
            }
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void addsAHalfRouterACMnetGatewayAndModuleAndLinksToAChildSystemThatTheReopenedSystemHolds() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            // Two driver types are used here: the half router gets a BACNET-DRIVER zip and the
            // CMnet nodes get TYPE-306 zips, passed as the gcp-type of each zip.
            File drivers = new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers");
            driver(drivers, "drv_generic_half_router_1-00", "BACNET-DRIVER");
            driver(drivers, "drv_cmnet_gateway_1-00", "TYPE-306");
            driver(drivers, "drv_cmnet_module_1-00", "TYPE-306");

            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "East Site", "eastsite", 9, null);
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 1900, MediaType.BACNET_IP, null);
            // Like the router of the previous test, the half router takes its driver from the zip
            // made above.
            assertNotNull(sitebuilder.addBACnetDeviceHalfRouter(ip, "Half Router", "halfrouter", "Generic BACnet Half Router", Boolean.FALSE,
                    null, "127.0.0.3", "255.255.255.0", "127.0.0.1", 1003, null, null));
            // the site's CMnet network, its gateway, and the gateway's own network with a module
            CoreCMnetNetwork cmnet = sitebuilder.addCMnetNewtork(site, "CMnet", "cmnet", null);
            // The gateway's driver is named directly, as the reference name of one of the zips
            // made above.
            CoreCMnetHWDevice gateway = sitebuilder.addCMnetGateway(cmnet, "Gateway", "gateway", "CMnet Gateway", "drv_cmnet_gateway_1-00", 1, false, 1004, null, null);
            // A CMnet network can sit under a gateway as well as under a site; the module below is
            // placed on this one.
            CoreCMnetNetwork field = sitebuilder.addCMnetNewtork(gateway, "Field", "field", null);
            assertNotNull(sitebuilder.addCMnetDevice(field, "Module", "module", "CMnet Module", "drv_cmnet_module_1-00", 2, 1005, null, null));

            // the system's properties (its BACnet numbers first, which the new-system wizard asks
            // for) take in hierarchical systems and list a child system; a navigation link and a
            // child system link of the geographic tree point at it
            CoreNode geo = sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType());
            // In one editor session the BACnet numbers, the hierarchical server switch, its
            // password and one child system are set. Returning true accepts them all together.
            sitebuilder.createEditorSimulateUI(geo, ui -> {
                SystemPropertiesEditor system = (SystemPropertiesEditor) ui.getEditor();
                system.getDeviceInstanceField().setValue(1000);
                system.getBaseNetworkNumberField().setValue(1000);
                system.getServerBACnetDeviceInstanceField().setValue(4000);
                system.getBacnetAlarmRecipientInstanceField().setValue(4000);
                system.getIncludesHierarchicalServersField().setValue(true);
                system.getHierarchicalServerPasswordField().setValue("hs123456");
                // The inner lambda fills in the new server's name and address and returns true to
                // keep it. This is the entry the links below point at, as their server addresses
                // show after reopening.
                system.getHierarchicalServerNamesField().addHierarchicalServer(server -> {
                    server.name.setValue("Child System");
                    server.address.setValue("child.example");
                    return true;
                });
                return true;
            });
            // The links are added after the system editor is accepted, because each link editor
            // chooses from the child systems already listed.
            link(sitebuilder, geo, NodeInfo.NavigationLink, "Navigation", "nav");
            link(sitebuilder, geo, NodeInfo.HierarchicalServer, "Child", "child");
            sitebuilder.saveDatabase();
        } finally {
            sitebuilder.shutdown();
        }

        TestFoundation reopened = new TestFoundation();
        try {
            reopened.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                CoreHWDevice halfRouter = (CoreHWDevice) cs.getExpectedNode("/trees/network/eastsite/ip/halfrouter");
                // The half router sits directly on the IP network, with no network beneath it in
                // this test.
                assertEquals(237, halfRouter.getNodeType());
                assertEquals("drv_generic_half_router_1-00", halfRouter.getDriver().getDefinitionName());
                CoreHWDevice gateway = (CoreHWDevice) cs.getExpectedNode("/trees/network/eastsite/cmnet/gateway");
                assertEquals("/defs/cmnet/alc/devicetypes/device-router/cmnet_gateway", gateway.getCoreNodeAttribute(CoreNode.DEFINITION).getPath());
                assertEquals("drv_cmnet_gateway_1-00", gateway.getDriver().getDefinitionName());
                CoreHWDevice module = (CoreHWDevice) cs.getExpectedNode("/trees/network/eastsite/cmnet/gateway/field/module");
                assertEquals(1005, module.getDeviceNumber());
                assertEquals("drv_cmnet_module_1-00", module.getDriver().getDefinitionName());
                // HSUtil reads the hierarchical settings the system editor stored: they are
                // enabled, and the first server's address is the child system's.
                assertTrue(HSUtil.isEnabled(cs));
                assertEquals("child.example", HSUtil.getServerValues(cs).first().getIPAddress());
                CoreNode nav = cs.getExpectedNode("/trees/geographic/nav");
                CoreNode child = cs.getExpectedNode("/trees/geographic/child");
                // The two link kinds are stored as different node types, yet both resolve to the
                // same child system address.
                assertEquals(67, nav.getNodeType());
                assertEquals(68, child.getNodeType());
                assertEquals("child.example", HSUtil.getServerIP(nav));
                assertEquals("child.example", HSUtil.getServerIP(child));
            }
        } finally {
            reopened.shutdown();
        }
    }

    /** Add Navigation Link or Add Child System Link on a node: its editor named, pointed at the first child system and closed. */
    private static void link(TestFoundation sitebuilder, CoreNode parent, NodeInfo kind, String displayName, String referenceName) {
        // Selecting the parent is what places the new link under it, as the /trees/geographic
        // paths checked after reopening show.
        sitebuilder.selectNodeInTree(parent);
        TestEditNodeInteraction edit = new TestEditNodeInteraction();
        // addNode returns the new node's editor, which is cast to the navigation link editor for
        // both link kinds. The interaction object keeps the editor UI that
        // attemptToCompleteEditing later closes.
        NavigationLinkPropertiesEditor editor = (NavigationLinkPropertiesEditor) sitebuilder.getSiteBuilderController().getTaskLord()
                .getTask(AddNodeTask.class).addNode(kind, edit, new TestCreatePropertyEditorUIInteraction());
        editor.getDisplayNameField().setValue(displayName);
        editor.getReferenceNameField().setValue(referenceName);
        // The first child system offered is taken; in these tests it is the one the system editor
        // added.
        editor.getHierarchicalServerFieldField().setValue(editor.getHierarchicalServerFieldField().getChoices().get(0));
        // A link whose editing is not accepted fails the test here rather than later at the
        // lookups.
        assertTrue(sitebuilder.attemptToCompleteEditing(edit.getPropertiesEditorUI()));
    }

    /**
     * A driver file as the drivers folder of a system holds one: a zip with the driver's control
     * program of the given type (its driver information and display sections, nothing in them).
     */
    static void driver(File drivers, String name, String type) throws Exception {
        // mkdirs is only tried when the folder is missing, so a second driver in the same folder
        // also passes.
        assertTrue(drivers.isDirectory() || drivers.mkdirs());
        // The file is the name plus ".driver" and holds one entry, the name plus ".xml". The XML's
        // reference-name is what a device later reports as its driver's definition name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(drivers, name + ".driver")))) {
            zip.putNextEntry(new ZipEntry(name + ".xml"));
            zip.write(("<GCP reference-name=\"" + name + "\" gcp-type=\"" + type + "\"><FOLDER reference-name=\"driver_info\"/>"
                    + "<FOLDER reference-name=\"display\"/></GCP>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
