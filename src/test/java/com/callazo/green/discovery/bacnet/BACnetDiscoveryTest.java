package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BACnet discovery on a new Derby system, behind the licence check, against a plain BACnet device
 * (vendor 555, model "Generic BACnet Device") served by this project's own stack on loopback.
 * Loopback has no shared broadcast domain, so the device's stack is a BBMD and the system's
 * BACnet/IP connection registers with it as a foreign device (foreign_device "bms",
 * fd_host_address), as a server behind a router does: the Who-Is reaches the device and its I-Am
 * comes back. The network's finder builds the device from the discovery definitions with its
 * driver (the drivers of install/drivers) and reads its name; quick and deep scans compare it
 * with the system; the upload finds no source files in a plain device. The web UI's discovery
 * command runs the shell's discover command in the web user's name, as its servlet does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BACnetDiscoveryTest
{
    /**
     * The same address is the connection's fd_host_address and the host part of the MAC address
     * the test expects.
     */
    private static final byte[] DEVICE_IP = {127, 0, (byte) 176, 5};
    /**
     * A /30 mask, also set as the connection's subnet mask.
     */
    private static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};
    private static final int PORT = 65530;
    /**
     * Appears as "8:3176" in the object identifier (BACnet object type 8 is device) and in the
     * node name device3176.
     */
    private static final int INSTANCE = 3176;

    private static BACnetProtocol device;
    private static long networkDbid;

    @BeforeAll
    static void system() throws Exception
    {
        // Begun before anything else, because discovery sits behind the licence check and needs
        // the bacnet protocol licensed.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");

        BACnetDataLinkIP link = new BACnetDataLinkIP(PORT, new BACnetAddress(0, DEVICE_IP, MASK), 2, true, new BACnetWhitelistSettingsImpl());
        device = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        BACnetTestDeviceSpec spec = new BACnetTestDeviceSpec(INSTANCE, "plain", 555, new AddressBindingTable(0, null));
        // "plain" is the device name that the finder later reads and shows as the display name.
        device.start(spec, "plain", link, "plain Server", INSTANCE, 0, false);
        // Vendor 555 and this model name are what map the device to the generic definition checked
        // at 703.
        spec.setVendorId(555);
        spec.setModelName("Generic BACnet Device");

        File base = CoreTestSystems.enter();
        // Copied after enter, once the base is known, and before the system is created. The
        // autodiscovered driver comes from here.
        FileUtils.copyDirectory(new File("install/drivers"), new File(base, "drivers"));
        CoreTestSystems.create("disc1");
        CoreDatabaseServer.open("disc1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Kept distinct from the test device's 3176, since BACnet device instances must differ
            // on one internetwork.
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1176");
            CoreNode site = Site.createSite(session.getExpectedNode("/trees/network")).getNode();
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            // Network number 1 is the network of every DeviceAddress used below.
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            CoreNode conn = network.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("subnetmask").setValueString("255.255.255.252");
            conn.getChild("port").setValueString(Integer.toString(PORT));
            // Registers with the device's stack as a foreign device, so the Who-Is reaches it over
            // loopback.
            conn.getChild("foreign_device").setValueString("bms");
            conn.getChild("fd_host_address").setValueString("127.0.176.5");
            // Kept so later sessions can reopen the network.
            networkDbid = network.getDbid();
            session.commit();
        }
        // Started only after the commit, so the connection is built from the stored settings.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        Connection conn = ConnectionManager.getConnection("bacnetip");
        // Waits up to 100 × 100 ms = 10 s for the connection.
        for (int i = 0; i < 100 && conn.getState() != Connection.CONNECTED; i++)
            Thread.sleep(100);
        assertEquals(Connection.CONNECTED, conn.getState());
    }

    @AfterAll
    static void back()
    {
        // Discovery is shut down before the subsystems stop. The device is stopped last, and only
        // if setup got as far as creating it.
        BACnetDiscoveryManager.instance().shutdown();
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        if (device != null)
            device.stop();
    }

    /**
     * Collects the finder's device reports in arrival order, so tests can wait for a given state.
     */
    private static class Observer implements DiscoveryObserver
    {
        /**
         * Reports may arrive from other threads; the blocking queue hands them over to the test
         * thread.
         */
        final BlockingQueue<DeviceData> changes = new LinkedBlockingQueue<>();

        @Override
        public void changed(DeviceData deviceData)
        {
            changes.add(deviceData);
        }

        @Override
        public void phased(Phase oldPhase, Phase newPhase, Discovery source)
        {
        }

        /** The next change reported for the device in the given state; fails after 30 s. */
        DeviceData next(DiscoveryState state) throws InterruptedException
        {
            List<DiscoveryState> seen = new java.util.ArrayList<>();
            // The 30 s applies to each poll, so the wait only ends once no report arrives for 30
            // s.
            for (DeviceData data; (data = changes.poll(30, TimeUnit.SECONDS)) != null; )
            {
                // Any error report fails the test, even one for another device.
                assertNull(data.getErrorType(), data.getErrorType() + ": " + data.getErrorDetail());
                if (data.getDevInstance() == INSTANCE && data.getCoreState() == state)
                    return data;
                // Reports in other states are used up here and kept only for the failure message.
                seen.add(data.getCoreState());
            }
            return fail("no " + state + " reported for device " + INSTANCE + ", only " + seen);
        }
    }

    @Test
    @Order(1)
    void theNetworksFinderFindsTheDeviceBuildsItComparesAndUploadsIt() throws Exception
    {
        DeviceFinder finder;
        // The session only serves to look up the network. The finder is used after it closes.
        try (CoreDataSession session = CoreDataSession.open())
        {
            finder = BACnetDiscoveryManager.instance().getDeviceFinder(new CoreDiscoveryKey((CoreNetwork) session.getNode(networkDbid)));
        }
        Observer observer = new Observer();
        // Registered before the broadcast, so the first report cannot be missed.
        finder.registerObserver(observer);
        finder.sendBroadcast();
        DeviceData found = observer.next(DiscoveryState.NEW);
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreNode built = session.getNode(found.getDbid());
            assertEquals(networkDbid, built.getParent().getDbid());
            assertEquals(DeviceDefinition.AUTODISCOVERED_DEVICE_DEF, built.getAttribute(CoreNode.DEFINITION));
            assertEquals("127.0.176.5:65530", built.getAttribute(CoreNode.MAC_ADDRESS));
            assertEquals("8:3176", built.evalToNode("driver/device/object_identifier").getValueString());
            // the device's name, read from the device
            assertEquals("plain", built.evalToNode("driver/device").getDisplayName());
            // its model maps to the generic definition
            DeviceDefinition definition = DeviceDefinition.getDefinitionForModelName(built.getAttribute(CoreNode.MODEL_NAME),
                    DeviceDefinition.getVendorFromId(built.getIntAttribute(CoreNode.VENDOR_ID, 0)));
            assertEquals("/defs/bacnet/generic/devicetypes/device-module/generic_device", definition.getPath());
            assertTrue(definition.isKnown());
        }

        DeviceAddress address = new DeviceAddress(1, INSTANCE);
        // compared with the system: a device that was never uploaded
        finder.quickScan(address, null);
        // Each step waits for its own report, so the queue stays in step with the calls.
        observer.next(DiscoveryState.NEW);
        finder.deepScan(List.of(address));
        observer.next(DiscoveryState.NEW);
        // a plain device holds no source files to upload
        finder.upload(List.of(address));
        // The upload ends UNSUPPORTED, not with an error report.
        observer.next(DiscoveryState.UNSUPPORTED);
    }

    @Test
    @Order(2)
    void theWebUisDiscoveryCommandFindsTheDeviceThroughTheShell() throws Exception
    {
        // Sites are discovered before devices. Both outputs are joined to serve as the failure
        // message below.
        String printed = discoveryCommand("discover sites") + discoveryCommand("discover devices");
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreNode built = session.getExpectedNode("/trees/network/discovered/network0/device3176");
            // named after the device's name, read from it, with its protocol revision
            assertEquals("plain", built.getDisplayName(), printed);
            assertEquals("19", built.evalToNode("driver/device/bacnet_protocol/protocol_revision").getValueString());
            assertEquals("8:3176", built.evalToNode("driver/device/object_identifier").getValueString());
            assertEquals("drv_autodiscovered_1-00", ((CoreHWDevice) built).getDriver().getDefinitionName());
        }
    }

    @Test
    @Order(3)
    void aDeepScanGoesOnPastAnAddressWithNoDeviceInTheSystem() throws Exception
    {
        DeviceFinder finder;
        try (CoreDataSession session = CoreDataSession.open())
        {
            finder = BACnetDiscoveryManager.instance().getDeviceFinder(new CoreDiscoveryKey((CoreNetwork) session.getNode(networkDbid)));
        }
        Observer observer = new Observer();
        finder.registerObserver(observer);
        // the system has no device 3177 on network 1; the device after it is still scanned
        finder.deepScan(List.of(new DeviceAddress(1, INSTANCE + 1), new DeviceAddress(1, INSTANCE)));
        // Polled directly: the first report must already be for 3176, which shows nothing stopped
        // at 3177.
        DeviceData scanned = observer.changes.poll(30, TimeUnit.SECONDS);
        assertNotNull(scanned, "nothing reported for device " + INSTANCE);
        assertEquals(INSTANCE, scanned.getDevInstance());
    }

    /** Runs a discovery command as the web UI's DiscoveryServlet does: the shell at the network tree, in the web user's name. */
    private static String discoveryCommand(String command) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoreWriter writer = new CoreWriter(out, "discoveryservlet", CoreWriter.Type.TEXT);
        // Not started yet, so its streams and user can be set before it runs.
        CoreProcess child = CoreProcess.init.exec("gsh", new String[]{"gsh", "-n", "/trees/network", "-c", command}, null, CoreProcess.NO_START);
        child.stderr = writer;
        child.stdout = writer;
        child.setUser(new WebBrowserSession(Operator.getRootOperator(), "discovery", "127.0.0.1"));
        child.start();
        // Waited for before the flush, so all of the shell's output is in the buffer.
        child.waitFor();
        writer.flush();
        return out.toString(StandardCharsets.UTF_8);
    }
}
