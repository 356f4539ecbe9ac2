package com.callazo.green.ccn;

import com.callazo.green.ccn.backup.CcnBackup;
import com.callazo.green.ccn.backup.CcnBackupTableReader;
import com.callazo.green.ccn.backup.CcnRestore;
import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnPointRow;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.ccn.tables.TableDiscovery;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnGatewayStandIn;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.CCNIPCommands;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A CCN/IP connection of the server to the CCN gateway stand-in on loopback (the gateway port
 * 50005 that CcnIPConnection uses): the connection registers with the gateway and gets its routing
 * table; then the jobs that use it: a time sync of the site's CCN network, reading a table of a
 * device, discovering the device's tables, backing it up and restoring it, forcing a variable and
 * releasing it, and the shell's ccnscan.
 */
class CcnGatewayJobsTest
{
    private static CcnGatewayStandIn gateway;
    private static CcnGatewayStandIn.Table setpoints;
    private static CcnGatewayStandIn.Device device;
    private static String devicePath;
    private static String sitePath;

    @BeforeAll
    static void system() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=ccn");
        CJProduct.setDeveloper(true);
        gateway = new CcnGatewayStandIn("127.0.0.1", 50005, 1);
        // The device is at network 0, address 12, matching the NETWORK_NUMBER and MAC_ADDRESS set
        // on the ahu1 node below, so jobs on that node reach this device.
        device = gateway.addDevice(0, 12, "AHU1", "PIC6");
        gateway.addPointTable(device, 0x11, 1, "STATUS",
                new CcnGatewayStandIn.Point("SAT", "Supply air temp", 88, 1, 0, 1, -40, 245, 55.5f, 1));
        // Kept so that tests can read its stored values: CSP is at index 0 and HSP at index 1, the
        // index that backsUpAndRestores checks.
        setpoints = gateway.addPointTable(device, 0x17, 1, "SETPOINT",
                new CcnGatewayStandIn.Point("CSP", "Cooling setpoint", 88, 1, 2, 11, 40, 90, 72, 1),
                new CcnGatewayStandIn.Point("HSP", "Heating setpoint", 88, 1, 2, 12, 40, 90, 68, 1));
        // The fan command point is the one that gets forced and released; its entries show up as
        // 21 in the device's recorded forces.
        gateway.addPointTable(device, 0x12, 1, "MAINT",
                new CcnGatewayStandIn.Point("FANCMD", "Fan command", 81, 0, 1, 21, 0, 1, 0, 0));
        // The second menu row refers to table type 0x17, which discovery turns into a menuitem_2
        // of that table type under menuitem_1, named Setup.
        gateway.addMenuTable(device, "MENU", new int[][] { { 1, 0, 0, 0, 0 }, { 2, 1, 0x17, 1, 0 } }, "Setup", "Setpoints");

        CoreTestSystems.enter();
        CoreTestSystems.create("ccnip");
        CoreDatabaseServer.open("ccnip", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // use_ccn, the connection and the site are created in one writable session and
            // committed together.
            session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").setValueString("true");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "ccnip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
            conn.setAttribute(CoreNode.DISPLAY_NAME, "CCN/IP");
            for (String[] s : new String[][] { { "ip_address", "127.0.0.1" }, { "port", "47812" }, { "element", "239" }, { "gateway_address", "127.0.0.1" } })
                conn.createChild((short) 407, s[0]).setValueString(s[1]);
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            // A short timeout and a single retry keep a failed request from holding up the tests
            // for long.
            tuning.createChild((short) 403, "timeout").setValueString("1000");
            tuning.createChild((short) 403, "retries").setValueString("1");
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            // The site's UTC timezone is what the time-sync test uses when it builds the expected
            // date and hour.
            site.createChild((short) 407, "timezone").setValueString("UTC");
            CoreNode group = site.createChild((short) 599, "ccngroup");
            // Links the group to the connection node by that node's path.
            group.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            CoreNode ahu = group.createChild((short) 602, "ahu1");
            ahu.setIntAttribute(CoreNode.MAC_ADDRESS, 12);
            ahu.setIntAttribute(CoreNode.NETWORK_NUMBER, 0);
            // The driver node is where tableNode and discovery put table and menu nodes.
            ahu.createChild((short) 603, "driver");
            session.commit();
            // Paths are read after the commit and kept in static fields, because each test opens
            // its own sessions.
            devicePath = ahu.getPath();
            sitePath = site.getPath();
        }
        // Every test needs field communication running, so setup fails unless FieldComm starts.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
    }

    @AfterAll
    static void back()
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        gateway.close();
    }

    /**
     * Connects the site's CCN group through the connection manager and returns the group's CCN/IP
     * connection; tests that only need the link in place ignore the result.
     */
    private static CcnIPConnection connected() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("ccn")))
        {
            ConnectionManager.connectTo(session.getExpectedNode(sitePath + "/ccngroup"));
            return ((CoreCcnGroup) session.getExpectedNode(sitePath + "/ccngroup")).findMyCcnIPConnection();
        }
    }

    /** Adds a table node below the driver as table discovery does, returns its path. */
    private static String tableNode(int type, String name) throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode driver = session.getExpectedNode(devicePath + "/driver");
            // The category name is tabletype_ followed by the table scan's id for the type;
            // discovery puts the 0x17 table under tabletype_5, as discoversTheTablesOfADevice
            // checks.
            String category = "tabletype_" + com.callazo.green.ccn.tables.scan.TableScanManager.TableScanStep.getTypeId(type);
            // Existing category and table nodes are reused, so repeated calls for one type across
            // tests work on the same node.
            CoreNode cat = driver.hasChild(category) ? driver.getChild(category) : driver.createChild((short) 4, category);
            // The table node name is t followed by the type in hex, so 0x17 gives t17.
            String ref = "t" + Integer.toHexString(type);
            CoreNode table = cat.hasChild(ref) ? cat.getChild(ref) : cat.createChild((short) 604, ref);
            table.setIntAttribute(CoreNode.TABLE_TYPE, type);
            table.setIntAttribute(CoreNode.INSTANCE_NUMBER, 1);
            table.setAttribute(CoreNode.DISPLAY_NAME, name);
            session.commit();
            return table.getPath();
        }
    }

    @Test
    void connectsAndSyncsTheTime() throws Exception
    {
        CcnIPConnection connection = connected();
        assertEquals(Connection.CONNECTED, connection.getState());
        assertEquals(1, connection.getGatewayElement());
        // the gateway's routing table binds the device's element to the gateway
        assertNotNull(connection.getIntegratorBinding(new CcnAddress(0, 12)));

        // Cleared so that only the broadcasts from this sync are counted.
        gateway.broadcasts.clear();
        new CCNIPCommands().sendBroadcastTimesyncToAll(new ServiceUserSession("timesync"));
        // Polls every 50 ms for up to 5 seconds until two broadcasts have arrived, the first
        // carrying the hour and the second the date.
        long end = System.currentTimeMillis() + 5000;
        while (gateway.broadcasts.size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(2, gateway.broadcasts.size());
        // The expected values are taken in UTC to match the site's timezone.
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        byte[] date = gateway.broadcasts.get(1);
        // write of table 33 block 3: day, month, two-digit year after the 12-byte block header
        assertEquals(0x0D, date[0]);
        assertEquals(33, date[5]);
        assertEquals(3, date[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), date[7 + 12]);
        assertEquals(now.get(Calendar.MONTH) + 1, date[7 + 13]);
        assertEquals(now.get(Calendar.YEAR) % 100, date[7 + 14]);
        // The first broadcast carries the hour at the same offset 19 in its own block.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), gateway.broadcasts.get(0)[7 + 12]);
    }

    @Test
    void readsATable() throws Exception
    {
        connected();
        String path = tableNode(0x17, "SETPOINT");
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("read")))
        {
            CcnTableContainer table = CcnTableContainer.getTable(session.getExpectedNode(path));
            List<String> rows = new ArrayList<>();
            for (Object o : table.getRows())
            {
                CcnRow row = (CcnRow) o;
                rows.add(row.get(CcnColumn.DESCRIPTION) + "=" + row.get(CcnColumn.VALUE));
            }
            assertEquals(List.of("Cooling setpoint=72.0", "Heating setpoint=68.0"), rows);
            table.close();
        }
    }

    @Test
    void forcesAndReleasesAVariable() throws Exception
    {
        connected();
        String path = tableNode(0x12, "MAINT");
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("force")))
        {
            CcnTableContainer table = CcnTableContainer.getTable(session.getExpectedNode(path));
            CcnPointRow fan = (CcnPointRow) table.getRows().get(0);
            // Setting the value and committing forces the point; the device records it as point 21
            // with value 1.0 at level 4.
            fan.set(CcnColumn.VALUE, "1");
            table.commit();
            assertEquals(List.of("21=1.0@4"), device.forces);
            table.close();

            // Reading the table again shows the force level that the commit left on the point.
            table = CcnTableContainer.getTable(session.getExpectedNode(path));
            fan = (CcnPointRow) table.getRows().get(0);
            assertEquals("4", fan.get(CcnColumn.FORCE_LEVEL));
            // release followed by commit sends an auto command at the same level 4, recorded after
            // the force.
            fan.release();
            table.commit();
            assertEquals(List.of("21=1.0@4", "21 auto@4"), device.forces);
            table.close();
        }
    }

    @Test
    void discoversTheTablesOfADevice() throws Exception
    {
        connected();
        List<String> found = new ArrayList<>();
        // Discovery reports each found table by name through update; the other callbacks do
        // nothing, and hasCancelled stays false, so the scan runs to its end.
        new TableDiscovery(new ServiceUserSession("discover"), devicePath).discover(new CcnTableDiscoveryObserver()
        {
            public void start() { }
            public void attempt(String what) { }
            public void update(String changedSubject) { found.add(changedSubject); }
            public void complete() { }
            public void setCancelled(boolean cancelled) { }
            public boolean hasCancelled() { return false; }
            public void operationHasBeenCanceled() { }
        });
        // containsAll keeps the check independent of any other subjects that update reports.
        assertTrue(found.containsAll(List.of("STATUS", "SETPOINT", "MAINT")), found.toString());
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("check")))
        {
            CoreNode driver = session.getExpectedNode(devicePath + "/driver");
            // Discovery stored the 0x17 table as a type-604 node under tabletype_5, the same node
            // type that tableNode creates by hand.
            CoreNode setpointTable = driver.getChild("tabletype_5").getChildrenByType((short) 604).get(0);
            assertEquals("SETPOINT", setpointTable.getDisplayName());
            assertEquals(0x17, setpointTable.getIntAttribute(CoreNode.TABLE_TYPE));
            CoreNode menu = driver.getChild("menuitem_1");
            assertEquals("Setup", menu.getDisplayName());
            assertEquals(0x17, menu.getChild("menuitem_2").getIntAttribute(CoreNode.TABLE_TYPE));
        }
    }

    @Test
    void backsUpAndRestores(@TempDir Path dir) throws Exception
    {
        CcnIPConnection connection = connected();
        CcnAddress address = new CcnAddress(0, 12);
        File file = dir.resolve("device_0_12.ccnbackup").toFile();
        // The backup file is text that names each point, here CSP of the setpoint table.
        new CcnBackup().createBackup(address, file, new CcnBackupTableReader(connection.getDiscoveryHelper()));
        assertTrue(Files.readString(file.toPath()).contains("name=\"CSP\""));

        // HSP is changed to 65 directly through the discovery helper, after the point list is
        // loaded, so the restore has a change to undo.
        CcnTable table = connection.getDiscoveryHelper().getTable(address, "SETPOINT");
        table.getPointList(false, null, null, false);
        table.getCcnPoint("HSP").setValue("65.0");
        table.saveTableChanges();
        assertEquals(65f, gateway.value(setpoints, 1));

        // The restore reports one item and puts HSP back to the backed-up value of 68.
        assertEquals(1, new CcnRestore().restoreBackup(address, file, new CcnBackupTableReader(connection.getDiscoveryHelper())).size());
        assertEquals(68f, gateway.value(setpoints, 1));
    }

    @Test
    void ccnscanPrintsTheSetpoints() throws Exception
    {
        connected();
        tableNode(0x17, "SETPOINT");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoreWriter writer = new CoreWriter(out, "test", CoreWriter.Type.TEXT);
        // The shell is created without starting so that its output and user can be set first; -c
        // runs cd to the site and then ccnscan setpoints.
        CoreProcess gsh = CoreProcess.init.exec("gsh", new String[]{"gsh", "-c", "cd " + sitePath + "; ccnscan setpoints"}, null, CoreProcess.NO_START);
        gsh.stdout = gsh.stderr = writer;
        gsh.setUser(new TelnetUserSession(Operator.getRootOperator(), "127.0.0.1", writer));
        gsh.start();
        // Waiting for the shell and then flushing the writer puts all of its output in the buffer
        // before the buffer is read.
        gsh.waitFor();
        writer.flush();
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("Cooling setpoint = 72.0") && printed.contains("Heating setpoint = 68.0"), printed);
    }
}
