/*
 * Drives configuration tool jobs through TestFoundation, the controller its window uses.
 * newSystemWithAnOperator starts a licence for the bacnet and cmnet protocols and copies the
 * installed control programs into the test area. It then creates the shared "equip" system with an
 * operator "admin" whose password is pw123456. Most tests open "equip" and add their own site and
 * network, each with its own name and number. pier makes a fresh system per call, holding a
 * Programmable Controller and the area Quay Hall. program writes renamed copies of the example
 * program for other protocols. Every test shuts its foundation down in finally.
 */
package com.callazo.green.config.controller;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.LicensedState;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.tasks.AddSourceTreeTask;
import com.callazo.green.config.controller.tasks.AssignEquipmentTask;
import com.callazo.green.config.controller.tasks.RemoveSourceTreeTask;
import com.callazo.green.config.controller.test.TestCreatePropertyEditorUIInteraction;
import com.callazo.green.config.controller.test.TestFoundation;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.SourceTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.device.DeviceTypeBACnetDeviceField;
import com.callazo.green.config.foundation.test.properties.TestEditNodeInteraction;
import com.callazo.green.config.ui.actions.TreeExpandBranchToPointsAction;
import com.callazo.green.config.ui.actions.UnassignEquipmentAction;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.integritycheck.AbstractTool;
import com.callazo.green.core.integritycheck.Manager;
import com.callazo.green.core.integritycheck.Problem;
import com.callazo.green.core.utility.CloneNodeHelper;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of the configuration tool's Edit, Action and Tree menus, through the controller its window
 * drives (the project's headless harness), on a new Derby system behind the licence check: the
 * Control Program list of a new BACnet equipment offers the example program the logic tool
 * compiled (install/programs/example_integrator.equipment), whose control program is read as the
 * equipment is added; a CMnet equipment on a gateway and a CCN equipment on a device are added
 * from compiled programs of their protocols; the example program's equipment is assigned to a
 * Programmable Controller (the shipped stand-in) up to its driver's limit, expands to its points and
 * is unassigned, and a value of its points another session sets reads in the tool's session; the
 * integrity check runs to its report on a system
 * with a device and an equipment; a custom source tree is added and removed.
 */
class ConfigurationToolJobsTest {

    @BeforeAll
    static void newSystemWithAnOperator() throws Exception {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet,cmnet", "product.config.devices=generic/*,alc/*");
        // the installation's control programs, as the product ships them
        FileUtils.copyDirectory(new File("install/programs"), new File(CoreTestSystems.enter(), "programs"));
        // "equip" is created after the programs have been copied into the folder that
        // CoreTestSystems.enter returned on the line above.
        CoreTestSystems.create("equip");
        CoreDatabaseServer.open("equip", false, false, CoreDatabaseServer.TOOLS_MODE);
        // The identity carries a login, a display name, a subject id and the administrator role,
        // but no password. The password is therefore set afterwards in its own committed session.
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "admin"; }
            public String getDisplayName() { return "Admin"; }
            public String getSubjectId() { return "admin"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "admin").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
    }

    @AfterAll
    static void leave() {
        CoreTestSystems.leave();
    }

    @Test
    void theControlProgramListOfANewBACnetEquipmentOffersTheProgramTheLogicToolCompiled() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            // Called with this system's drivers folder before the generic device that names
            // drv_generic_device_1-00 is added.
            SiteBuilderControllerTest.driver(new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"), "drv_generic_device_1-00", "BACNET-DRIVER");
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Site", "site", 3, null);
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 1600, MediaType.BACNET_IP, null);
            CoreHWDevice device = sitebuilder.addBACnetDevice(ip, "AHU Controller", "ahuctl", "Generic BACnet Device", "generic_device",
                    Boolean.FALSE, null, "127.0.0.5", "255.255.255.0", "127.0.0.1", 1002, null, null);

            // Edit > Add BACnet Equipment on the device: its Control Program list
            TestFoundation.AddNodeInfoHolder<EquipmentBACnetPropertiesEditor> adding = sitebuilder.beginAddingBACnetEquipment(device, false);
            // Phantom choices are dropped so only real programs' values are compared. The list
            // itself is the failure message, so a miss shows what was offered.
            List<String> programs = adding.propertiesEditor.getControlProgramField().getChoices().stream()
                    .filter(choice -> !choice.isPhantom()).map(choice -> choice.getValue()).toList();
            assertTrue(programs.contains("example_integrator"), programs.toString());
            adding.testEditorUI.editingComplete(false);
            sitebuilder.saveDatabase();
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void addsABACnetEquipmentFromTheCompiledProgramRebuildsItsPagesAndResetsItToTheProgramsDefaults() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            SiteBuilderControllerTest.driver(new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"), "drv_generic_device_1-00", "BACNET-DRIVER");
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Mill", "mill", 5, null);
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 2000, MediaType.BACNET_IP, null);
            CoreHWDevice device = sitebuilder.addBACnetDevice(ip, "Flow Controller", "flowctl", "Generic BACnet Device", "generic_device",
                    Boolean.FALSE, null, "127.0.0.7", "255.255.255.0", "127.0.0.1", 1004, null, null);

            // Edit > Add BACnet Equipment: the compiled program, its blocks cloned from their definitions
            CoreEquipmentNode meter = sitebuilder.addBACnetEquipment(device, "Flow Meter", "flowmeter", "example_integrator", 1, null, null, false);
            // addBACnetEquipment gives null when the add fails, so this checks that the compiled
            // program was accepted.
            assertNotNull(meter);
            CoreNode rate = meter.getExpectedChild("integ").getExpectedChild("rate");
            // The default is captured before any change, so the reset later can be compared with
            // what the program gave.
            String defaultRate = rate.getValueString();
            sitebuilder.saveDatabase();

            // Rebuild Equipment Pages (RebuildJspAction): the program is read again and replaces the
            // one stored; then Reset to Control Program Defaults (SetDefinitionDefaultsAction) after a change
            long program = meter.getGCPDefinition().getDbid();
            // The definition's database id is read before the rebuild and compared after the
            // commit. A different id shows the stored program was replaced, not updated in place.
            meter.rebuildJspFromXml();
            meter.getSession().commit();
            assertNotEquals(program, meter.getGCPDefinition().getDbid());
            // The change is saved so revertToDefinition, run in its own writable session, has
            // something to undo; a third session then reads the result.
            rate.setValueString("7");
            sitebuilder.saveDatabase();
            try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
                ((CoreEquipmentNode) cs.getCorrespondingCoreNode(meter)).revertToDefinition();
                cs.commit();
            }
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                assertEquals(defaultRate, cs.getCorrespondingCoreNode(rate).getValueString());
            }
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void addsACMnetEquipmentOnAGatewayAndACcnEquipmentOnADeviceFromTheirCompiledPrograms() throws Exception {
        // compiled programs of the two protocols, as the logic tool writes them: a CMnet program
        // (gcp type CEQU) and a CCN program (a BACnet equipment's gcp type, its bundle flagged CCN)
        File programs = new File(CoreTestSystems.enter(), "programs");
        // Takes its name from the file, so "cm_integrator.equipment" gives a program named
        // cm_integrator with gcp type CEQU and no flag entry.
        program(new File(programs, "cm_integrator.equipment"), "CEQU", null);
        // Keeps BEQU, making the gcp-type replace a no-op, and adds an empty zip entry named
        // protocol-type.CCN.
        program(new File(programs, "ccn_integrator.equipment"), "BEQU", "protocol-type.CCN");
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            File drivers = new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers");
            SiteBuilderControllerTest.driver(drivers, "drv_generic_device_1-00", "BACNET-DRIVER");
            // The gateway added below names this driver, so it has to be in the drivers folder
            // first.
            SiteBuilderControllerTest.driver(drivers, "drv_cmnet_gateway_1-00", "TYPE-306");
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Works", "works", 6, null);

            // Edit > Add CMnet Equipment on a gateway of the site's CMnet network
            CoreCMnetNetwork cmnet = sitebuilder.addCMnetNewtork(site, "CMnet", "cmnet", null);
            CoreCMnetHWDevice gateway = sitebuilder.addCMnetGateway(cmnet, "Gateway", "gateway", "CMnet Gateway", "drv_cmnet_gateway_1-00", 1, false, 1006, null, null);
            // The cast on null picks the overload whose last parameter is a String.
            CoreEquipmentNode cm = sitebuilder.addCMnetEquipment(gateway, "CM Meter", "cmmeter", "cm_integrator", null, (String) null);
            assertNotNull(cm);
            assertEquals(302, cm.getNodeType());
            assertEquals("cm_integrator", cm.getGCPDefinition().getReferenceName());
            assertEquals(303, cm.getCoreNodeAttribute(CoreNode.DEFINITION).getNodeType());
            // program renames only the program, not its blocks, so integ and rate from the example
            // exist in this equipment too.
            assertNotNull(cm.getExpectedChild("integ").getExpectedChild("rate"));

            // Edit > Add CCN Equipment on a BACnet device
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 2100, MediaType.BACNET_IP, null);
            CoreHWDevice device = sitebuilder.addBACnetDevice(ip, "Chiller Controller", "chillerctl", "Generic BACnet Device", "generic_device",
                    Boolean.FALSE, null, "127.0.0.8", "255.255.255.0", "127.0.0.1", 1007, null, null);
            // The equipment goes on a BACnet device, unlike the CMnet one above, which goes on a
            // gateway.
            CoreEquipmentNode ccn = sitebuilder.addCCNEquipment(device, "CCN Meter", "ccnmeter", "ccn_integrator", 0, 5, 2, null);
            assertNotNull(ccn);
            assertEquals("ccn_integrator", ccn.getGCPDefinition().getReferenceName());
            assertNotNull(ccn.getExpectedChild("integ").getExpectedChild("rate"));
            sitebuilder.saveDatabase();
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void fileNewMakesTheSystemInItsDefaultFolderOnACheckoutThatHasNone(@TempDir File checkout) throws Exception {
        // the installation with a checkout's program data: no systems folder in it
        CoreTestSystems.leave();
        // setProperty returns the previous value, which finally restores. leave and enter are
        // called around each change of cjprogramdata.dir, in the body and again in finally.
        String programData = System.setProperty("cjprogramdata.dir", checkout.getPath());
        CoreTestSystems.enter();
        // (the test's database engine, started on it, made it for its log)
        FileUtils.deleteDirectory(new File(checkout, "systems"));
        // Once the systems folder is deleted, the checkout has none when File > New runs.
        TestFoundation sitebuilder = new TestFoundation();
        try {
            // File > New...: the wizard's system folder is the default one
            assertTrue(sitebuilder.createDatabase("harbor_works"));
            assertTrue(new File(checkout, "systems/harbor_works/databases").isDirectory());
        } finally {
            sitebuilder.shutdown();
            CoreTestSystems.leave();
            // The previous folder is restored and entered again so the tests after this one use
            // it.
            System.setProperty("cjprogramdata.dir", programData);
            CoreTestSystems.enter();
        }
    }

    @Test
    void assigningTheExampleProgramsEquipmentToAGenericBACnetDeviceMeetsTheRuleOfAThirdPartyDevice() throws Exception {
        // Closes "equip" if another test left it open before createDatabase makes "harbor".
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        TestFoundation sitebuilder = new TestFoundation();
        try {
            // a new system with the installation's drivers, as the product ships them
            sitebuilder.createDatabase("harbor");
            // A system made by createDatabase is opened as administrator with 12345678, not as
            // equip's admin operator.
            sitebuilder.openDatabaseDoNotUpgrade("harbor", "administrator", "12345678");
            // The installed drivers are copied whole, so the generic device's real classification
            // applies when the assignment is checked.
            FileUtils.copyDirectory(new File("install/drivers"), new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"));
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Harbor Campus", "harbor_campus", 7, null);
            CoreBACnetNetwork line = sitebuilder.addBACnetNetwork(site, "Dock Line", "dock_line", 3100, MediaType.BACNET_IP, null);
            CoreHWDevice pier = sitebuilder.addBACnetDevice(line, "Pier Controller", "pier_controller", "Generic BACnet Device", "generic_device",
                    Boolean.FALSE, null, "127.0.0.9", "255.255.255.0", "127.0.0.1", 1009, null, null);
            CoreNode hall = sitebuilder.addArea(sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType()),
                    "Quay Hall", "quay_hall", null, null);
            // Added under the area in the geographic tree, not under the device, so it starts
            // unassigned.
            CoreEquipmentNode crane = sitebuilder.addBACnetEquipment(hall, "Crane Drive", "crane_drive", "example_integrator", 1, null, null, false);
            sitebuilder.saveDatabase();

            // Edit > Assign Equipment with the controller selected: the driver's classification is
            // read, and a third-party (modeled) device takes modeled equipment only, not a program
            // of a programmable controller's microblocks
            assertTrue(assertThrows(RuntimeException.class, () -> sitebuilder.assignEquipment(crane, pier)).getMessage()
                    .contains("Unable to attach crane_drive to Pier Controller (pier_controller) : Equipment failed to attach to this device"));
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void assignsTheExampleProgramsEquipmentToAProgrammableControllerUpToItsLimitAndUnassignsIt() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            // pier makes and opens its own system "pier"; the area it added is found by path.
            CoreHWDevice pier = pier(sitebuilder, "pier");
            CoreNode hall = sitebuilder.findNode("/trees/geographic/quay_hall");
            CoreEquipmentNode crane = sitebuilder.addBACnetEquipment(hall, "Crane Drive", "crane_drive", "example_integrator", 1, null, null, false);
            CoreEquipmentNode winch = sitebuilder.addBACnetEquipment(hall, "Winch", "winch", "example_integrator", 1, null, null, false);
            sitebuilder.saveDatabase();

            // Edit > Assign Equipment with the controller selected: no failed assignment, the
            // equipment is below the controller
            CoreNode assigned = sitebuilder.assignEquipment(crane, pier);
            assertEquals(pier, assigned.getParent());
            assertEquals(crane, assigned.getCoreNodeAttribute(CoreNode.TARGET));
            // the driver takes one control program: a second one is refused with its message
            assertTrue(assertThrows(RuntimeException.class, () -> sitebuilder.assignEquipment(winch, pier)).getMessage()
                    .contains("Unable to attach winch to Pier Controller (pier_controller) : Programmable Controller (drv_programmable_controller_1-00) allows only 1 equipment(s)"));
            // Saved after the refusal, so only crane is attached when the unassign below runs.
            sitebuilder.saveDatabase();

            // Edit > Unassign Equipment on it, below the controller in the network tree
            sitebuilder.selectNodeInTree(assigned);
            // Checks that the selection is the copy below the controller in the network tree, the
            // node the unassign action works on.
            assertEquals(pier, sitebuilder.getSiteBuilderController().getTreeViewLord().getActiveView()
                    .getFirstSelectedTreeNode().getParentTreeViewNode().getCoreNode());
            new UnassignEquipmentAction(null, sitebuilder.getSiteBuilderController()).actionPerformed(null);
            sitebuilder.saveDatabase();
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                // Read in a new session after the save: the controller lists no equipment, and
                // crane is no longer attached.
                assertEquals(List.of(), ((CoreHWDevice) cs.getExpectedNode(pier.getPath())).getEquipment(false));
                assertFalse(((CoreEquipmentNode) cs.getExpectedNode(crane.getPath())).isAttached());
            }
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void theEquipmentAssignedToAProgrammableControllerExpandsToItsPoints() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            // The system name differs from the other callers of pier, so each test gets a new
            // system.
            CoreHWDevice pier = pier(sitebuilder, "crane_pier");
            CoreEquipmentNode crane = sitebuilder.addBACnetEquipment(sitebuilder.findNode("/trees/geographic/quay_hall"),
                    "Crane Drive", "crane_drive", "example_integrator", 1, null, null, false);
            sitebuilder.assignEquipment(crane, pier);
            sitebuilder.saveDatabase();

            // Tree > Expand Branch To Points with the equipment selected in the geographic tree
            TreeExpandBranchToPointsAction expand = new TreeExpandBranchToPointsAction(sitebuilder.getSiteBuilderController());
            sitebuilder.selectNodeInTree(crane);
            // Before running, the action must be enabled for the equipment now selected in the
            // geographic tree.
            assertTrue(expand.isEnabled());
            expand.actionPerformed(null);
            TreeView geographic = sitebuilder.getSiteBuilderController().getTreeViewLord().getActiveView();
            TreeViewNode node = geographic.getFirstSelectedTreeNode();
            assertTrue(geographic.isExpanded(node));
            // These children are in that order; "program" and "integ", which the program's block
            // list also holds, are not among them.
            assertEquals(List.of("av", "bparam", "param"), node.getChildren().stream().map(child -> child.getCoreNode().getReferenceName()).toList());
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void aPointsValueAnotherSessionSetsReadsInTheToolsSession() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            // The controller is not needed, and the equipment is never assigned; only the Analog
            // Parameter's value matters here.
            pier(sitebuilder, "quay_values");
            CoreEquipmentNode crane = sitebuilder.addBACnetEquipment(sitebuilder.findNode("/trees/geographic/quay_hall"),
                    "Crane Drive", "crane_drive", "example_integrator", 1, null, null, false);
            sitebuilder.saveDatabase();

            // the tool's session has read the Analog Parameter's value; another session (the server's,
            // a second window's) sets it
            CoreNode value = crane.getExpectedChild("param").getExpectedChild("locked_value");
            // "10" is the value the example program gives the parameter when the equipment is
            // added.
            assertEquals("10", value.getValueString());
            // A separate session sets "12" and commits. The tool's own CoreNode object is then
            // read again without being fetched anew.
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                cs.getExpectedNode(value.getPath()).setValueString("12");
                cs.commit();
            }
            assertEquals("12", value.getValueString());
        } finally {
            sitebuilder.shutdown();
        }
    }

    /** A new system with the installation's drivers (as the product ships them), a "Programmable Controller" on its IP network and the area Quay Hall. */
    private static CoreHWDevice pier(TestFoundation sitebuilder, String name) throws Exception {
        // Closes any open system first, since each call creates and opens a new one as
        // administrator. The site number 8, network 3200 and device instance 1010 are the same on
        // every call.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        sitebuilder.createDatabase(name);
        sitebuilder.openDatabaseDoNotUpgrade(name, "administrator", "12345678");
        FileUtils.copyDirectory(new File("install/drivers"), new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"));
        CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                "Harbor Campus", "harbor_campus", 8, null);
        CoreBACnetNetwork line = sitebuilder.addBACnetNetwork(site, "Dock Line", "dock_line", 3200, MediaType.BACNET_IP, null);
        CoreHWDevice pier = sitebuilder.addBACnetDevice(line, "Pier Controller", "pier_controller", "Programmable Controller", "programmable_controller",
                Boolean.FALSE, null, "127.0.0.10", "255.255.255.0", "127.0.0.1", 1010, null, null);
        sitebuilder.addArea(sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType()),
                "Quay Hall", "quay_hall", null, null);
        return pier;
    }

    /** A compiled program: the example program's blocks under another name and gcp type, with the bundle's protocol flag. */
    private static void program(File file, String gcpType, String flag) throws Exception {
        // The name is the file name up to its first dot: "ccn_integrator.equipment" gives
        // "ccn_integrator".
        String name = file.getName().substring(0, file.getName().indexOf('.'));
        String xml;
        try (ZipFile example = new ZipFile("install/programs/example_integrator.equipment")) {
            xml = new String(example.getInputStream(example.getEntry("example_integrator.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // The program name is replaced first. The gcp type changes only where the attribute is
        // written exactly as gcp-type="BEQU", so passing "BEQU" leaves it as is.
        xml = xml.replace("example_integrator", name).replace("gcp-type=\"BEQU\"", "gcp-type=\"" + gcpType + "\"");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name + ".xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            // The flag entry has no data, so the bundle is marked by its name alone; closing the
            // stream closes the open entry.
            if (flag != null)
                zip.putNextEntry(new ZipEntry(flag));
        }
    }

    @Test
    void theCompiledProgramIsReadWithItsBlocksAndItsEquipmentInformation() throws Exception {
        // the first step of adding an equipment of it: its control program read from the file the
        // logic tool wrote, whose elements are node types under their other names
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            CoreDataSession cs = sitebuilder.getDatabaseManager().getSession();
            // Loads the example program from the programs folder through the tool's own session,
            // as the first step of adding an equipment does.
            CoreNode gcp = new EquipmentDefinitionBuilder(cs).loadGcpFromXml((short) 207, "example_integrator", "example_integrator", true);
            List<String> blocks = new ArrayList<>();
            for (CoreNode block : gcp.getExpectedChild("blocks").getSortedChildren())
                blocks.add(block.getReferenceName());
            // getSortedChildren fixes the order, so the list must match exactly: program, param,
            // integ, bparam, av.
            assertEquals(List.of("program", "param", "integ", "bparam", "av"), blocks);
            assertEquals("/defs/cbs/CbProgram", gcp.getExpectedChild("blocks").getExpectedChild("program").getAttribute(CoreNode.DEFINITION));
            assertEquals("-1474013260", gcp.getExpectedChild("equipment_info").getExpectedChild("auto_version").getValueString());
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void theIntegrityCheckRunsToItsReportOnASystemWithADeviceAndAnEquipment() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            SiteBuilderControllerTest.driver(new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"), "drv_generic_device_1-00", "BACNET-DRIVER");
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Plant", "plant", 4, null);
            CoreBACnetNetwork ip = sitebuilder.addBACnetNetwork(site, "IP", "ip", 1800, MediaType.BACNET_IP, null);
            CoreHWDevice device = sitebuilder.addBACnetDevice(ip, "Boiler Controller", "boilerctl", "Generic BACnet Device", "generic_device",
                    Boolean.FALSE, null, "127.0.0.6", "255.255.255.0", "127.0.0.1", 1003, null, null);
            sitebuilder.saveDatabase();
            CoreNode room = sitebuilder.addArea(sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType()),
                    "Boiler Room", "boilerroom", null, null);
            sitebuilder.saveDatabase();
            // an equipment of the room whose control program is still to be written (a phantom equipment)
            try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
                // The new_equipment definition is cloned under the room as "boiler". Giving it the
                // definition name "boiler_program" makes it phantom, as the assertion confirms
                // before the commit.
                CoreEquipmentNode boiler = (CoreEquipmentNode) CloneNodeHelper.createChildByClone(cs.getCorrespondingCoreNode(room),
                        "/defs/master/bacnet/new_equipment", "boiler", true);
                boiler.setDefinition("boiler_program");
                assertTrue(boiler.isPhantom());
                cs.commit();
            }

            // Action > Check Database Integrity: every check, to its report
            Manager manager = Manager.getInstance(new IndeterminateLongOperationInteractionInterface() {
                public void reportProgress() {}
                public boolean hasCancelled() { return false; }
                public void operationHasBeenCanceled() {}
            });
            List<AbstractTool> tools = manager.getAllTools();
            // Problems are read from each tool as soon as startIntegrityCheck returns. None are
            // expected, including for the phantom equipment.
            manager.startIntegrityCheck(tools);
            List<String> problems = new ArrayList<>();
            for (AbstractTool tool : tools)
                for (Problem problem : tool.getProblems())
                    problems.add(problem.getDescription());
            assertEquals(List.of(), problems);
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void assignEquipmentWithNothingSelectedInTheOpposingViewReportsIt() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            sitebuilder.selectNodeInTree(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()));
            // Clearing the opposing view's selection leaves the task nothing to assign.
            sitebuilder.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().setSelectedCoreNodes(List.of());

            // Edit > Assign Equipment while nothing is selected in the opposing (geographic) view
            List<String> errors = new ArrayList<>();
            // The task method is named assignEquiment as it stands.
            boolean assigned = sitebuilder.getSiteBuilderController().getTaskLord().getTask(AssignEquipmentTask.class).assignEquiment(
                    new AssignEquipmentTask.AssignEquipmentInteraction() {
                        public void reportError(String errorMessage) { errors.add(errorMessage); }
                        // Any failed assignment fails the test, since the only outcome wanted is
                        // the error report.
                        public void reportFailedAssignments(List<AssignmentFailure> failedAssignments) { fail(failedAssignments.toString()); }
                    });
            assertFalse(assigned);
            assertEquals(List.of("Nothing is selected to assign."), errors);
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void aDeviceWithTheMACAddressOfAnotherOnItsEthernetNetworkIsNotSaved() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            SiteBuilderControllerTest.driver(new File(sitebuilder.getCurrentDatabaseDirectory(), "drivers"), "drv_generic_device_1-00", "BACNET-DRIVER");
            CoreSiteNode site = sitebuilder.addSite(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "Boiler House", "boiler_house", 11, null);
            CoreBACnetNetwork ethernet = sitebuilder.addBACnetNetwork(site, "Ethernet", "ethernet", 2300, MediaType.ETHERNET, null);
            // The first device with this MAC address saves, so the helper returns true.
            assertTrue(addEthernetDevice(sitebuilder, ethernet, "boiler", 1011));

            // Edit > Add BACnet Device with the first device's MAC Address: the save fails on it
            assertFalse(addEthernetDevice(sitebuilder, ethernet, "pump", 1012));
            // Saved after the refused add, then read in a new session to check that "pump" never
            // reached the network.
            sitebuilder.saveDatabase();
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                assertFalse(cs.getExpectedNode(ethernet.getPath()).hasChild("pump"));
            }
        } finally {
            sitebuilder.shutdown();
        }
    }

    private static boolean addEthernetDevice(TestFoundation sitebuilder, CoreBACnetNetwork ethernet, String name, int deviceInstance) {
        TestFoundation.AddNodeInfoHolder<DeviceBACnetPropertiesEditor> adding = sitebuilder.beginAddingBACnetDevice(ethernet);
        sitebuilder.setBaseBACnetProperties(adding.propertiesEditor, name, name, "Generic BACnet Device", null, null, null, null, null,
                deviceInstance, null, null);
        // Every device this helper adds gets the same MAC address, so a second call on one
        // Ethernet network always collides.
        adding.propertiesEditor.getDeviceMACAddressField().setValue("00-11-22-33-44-55");
        // Returns whether the editor's changes were accepted and saved.
        return sitebuilder.attemptToCompleteEditing(adding.testEditorUI);
    }

    @Test
    void aDeviceTypeThatHadNoChoiceAndHasNoneMadeNoChange() {
        // Built with an empty AffectedNodes, the field is expected to report no change.
        assertFalse(new DeviceTypeBACnetDeviceField(null, true, false, new AffectedNodes(), null, false).hasMadeChanges());
    }

    @Test
    void addsACustomSourceTreeAndRemovesIt() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("equip", "admin", "pw123456");
            TreeViewLord trees = sitebuilder.getSiteBuilderController().getTreeViewLord();

            // Tree > Add Custom Source Tree: the first free user-definable tree, named in its editor
            TestEditNodeInteraction edit = new TestEditNodeInteraction();
            TestCreatePropertyEditorUIInteraction ui = new TestCreatePropertyEditorUIInteraction();
            // The one ui object is passed for both of the task's UI parameters.
            sitebuilder.getSiteBuilderController().getTaskLord().getTask(AddSourceTreeTask.class).addSourceTree(edit, ui, ui);
            SourceTreePropertiesEditor editor = (SourceTreePropertiesEditor) edit.getPropertiesEditorUI().getPropertiesEditor();
            editor.getTreeNameField().setValue("Lighting");
            assertTrue(sitebuilder.attemptToCompleteEditing(edit.getPropertiesEditorUI()));
            TreeView lighting = trees.getActiveView();
            // The assertions check the task picked USER_DEFINED_1, with the name set in its
            // editor.
            assertEquals(TreeType.USER_DEFINED_1, lighting.getTreeType());
            assertEquals("Lighting", lighting.getDisplayName());

            // Tree > Remove Custom Source Tree on the active view, confirmed
            List<String> errors = new ArrayList<>();
            sitebuilder.getSiteBuilderController().getTaskLord().getTask(RemoveSourceTreeTask.class).removeSourceTree(
                    new RemoveSourceTreeTask.RemoveSourceTreeInteraction() {
                        // Confirmation always returns true so the removal goes ahead, and any
                        // error reported is collected and must be none.
                        public boolean confirmDeletionOfSourceTree(TreeView treeView) { return true; }
                        public void reportError(String errorMessage) { errors.add(errorMessage); }
                    });
            assertEquals(List.of(), errors);
            assertNull(trees.getTreeView(TreeType.USER_DEFINED_1));
            sitebuilder.saveDatabase();
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                // After removal and save, the user_defined_1 node is still there but has no
                // view_attributes child.
                assertFalse(cs.getExpectedNode("/trees/user_defined_1").hasChild("view_attributes"));
            }
        } finally {
            sitebuilder.shutdown();
        }
    }
}
