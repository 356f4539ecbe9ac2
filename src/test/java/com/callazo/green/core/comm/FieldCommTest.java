package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.LoopbackPair;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.objects.AnalogValueObject;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.main.CoreApp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Field communications on a new Derby system. A site and a network are made from their templates;
 * the network's media type gives it a BACnet/IP connection cloned from the connection clones, set
 * to this machine on loopback (the stack's test port). A second stack of this project serves the
 * device on another loopback /30, with an analog value and a file object. Without a licence the
 * connection's stack lacks its licensed thread count and does not come up. Behind the licence check
 * the connection comes up, RPUtility reads and a write through the connection's client service
 * changes a property of the device, and points of the device read their live values through field
 * access, by property and by file, and write back to the device when their values change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FieldCommTest
{
    /**
     * Kept between the ordered tests. devicePath is set only by addDevice in the second test,
     * which the third test relies on.
     */
    private static String networkPath;
    private static String devicePath;
    private static BACnetProtocol device;
    private static FileObject file;

    @TempDir
    static Path files;

    @BeforeAll
    static void system() throws Exception
    {
        device = LoopbackPair.startSimulated("dev2", new byte[]{127, 0, 0, 5}, 202);
        device.getDevice().addLocalObject(new AnalogValueObject(1));
        file = new FileObject(files.toString(), "pars", 1);
        // a parameter of 10.0 as a float at the start of the file
        file.writeFile(0, new byte[]{0x41, 0x20, 0, 0});
        device.getDevice().addLocalObject(file);

        CoreTestSystems.enter();
        CoreTestSystems.create("comm1");
        CoreDatabaseServer.open("comm1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
            CoreNode site = Site.createSite(session.getExpectedNode("/trees/network")).getNode();
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");

            // the connection the network got; its settings point it at this machine
            CoreNode conn = network.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("subnetmask").setValueString("255.255.255.252");
            conn.getChild("port").setValueString("65530");
            networkPath = network.getPath();
            session.commit();
        }
    }

    /**
     * The device on the network, with its points. Adding it looks up the device definitions (for its
     * BBMD capability), which the program reads only behind the licence check.
     */
    private static void addDevice() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode network = session.getExpectedNode(networkPath);
            CoreNode dev = session.getExpectedNode("/defs/master/bacnet/new_device").clone(network, "dev2");
            dev.setAttribute(CoreNode.DEFINITION, "/defs/master/bacnet/new_device");
            dev.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
            dev.setAttribute(CoreNode.INSTANCE_NUMBER, "202");
            // The address and port the static binding uses; the port is the connection's 65530.
            dev.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.5:65530");
            dev.createChild((short) 253, "driver");
            devicePath = dev.getPath();
            CoreNode equipment = dev.createChild((short) 207, "eq");
            // an equipment is stored with its control program (it is a delta master of its definition)
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "eq").getPath());
            equipment.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
            point(equipment, "value", "prop,85,-1,16;bprop,1,DEV:202,AV:1");
            point(equipment, "parameter", "par,4,real,0,0;bfile,1,DEV:202,FILE:1,0");
            session.commit();
        }
    }

    private static void point(CoreNode equipment, String name, String access) throws Exception
    {
        CoreNode point = equipment.createChild((short) 404, name);
        point.setAttribute(CoreNode.ACCESS, access);
        point.setBooleanAttribute(CoreNode.IS_UPLOADED, true);
        point.setBooleanAttribute(CoreNode.IS_DOWNLOADED, true);
    }

    @AfterAll
    static void back()
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        if (device != null)
            device.stop();
    }

    @Test
    void arrayRejectedInChunksIsAnErrorNotAnEmptyValue()
    {
        // too long for one read, and its elements rejected for a reason other than an unknown service
        CommContext context = new CommContext(null)
        {
            public ASNBuffer readProperty(String deviceId, String objectId, int propertyId, int arrayIndex) throws CJException
            {
                // The whole array (index -1) is too long for one read, so the utility must fall
                // back to reading by element.
                if (arrayIndex == -1)
                    throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "");
                // Any element index, such as 0 for the size, answers 7.
                ASNBuffer size = new ASNBuffer(5);
                size.encodeUnsigned(-1, 7);
                return size;
            }

            public Map<BACnetMultiplePropertyContainer.PropertyData, Object> getPropertyInChunks(String deviceId, String objectId,
                    int objectType, int blockSize, int totalPts, boolean isStateText) throws CJException
            {
                // Every chunk is rejected for buffer overflow, not for an unknown service. The
                // reject must reach the caller rather than yield an empty array.
                throw new BACnetRejectException(BACnetRejectException.REJECT_BUFFER_OVERFLOW, "");
            }
        };
        assertThrows(BACnetRejectException.class, () -> RPUtility.readArrayProperty(context, "DEV:202", "SCH:1", 123));
    }

    @Test
    @Order(1)
    void withoutALicenceTheConnectionLacksItsThreadCount()
    {
        // The subsystem itself starts without a licence; only the connection fails.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        try
        {
            Connection conn = ConnectionManager.getConnection("bacnetip");
            assertEquals(Connection.STOPPED, conn.getState());
            ConnectionInitializationException e = assertThrows(ConnectionInitializationException.class, () -> conn.start(false));
            assertEquals("The feature BacnetIPThreads is not a Integer", e.getMessage());
        }
        finally
        {
            // Stopped so the next test starts the subsystem afresh, with the licence.
            CoreApp.getSubsystemManager().stopAllSubsystems();
        }
    }

    @Test
    @Order(2)
    void connectionReachesTheDeviceAndPointsReadAndWriteThroughFieldAccess() throws Exception
    {
        // The licence begins here and stays for the rest of the class, so this test must run after
        // the unlicensed one.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        addDevice();
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        Connection conn = ConnectionManager.getConnection("bacnetip");
        // Waits up to 10 s, 100 ms at a time.
        for (int i = 0; i < 100 && conn.getState() != Connection.CONNECTED; i++)
            Thread.sleep(100);
        assertEquals(Connection.CONNECTED, conn.getState());
        try (CoreDataSession session = CoreDataSession.open())
        {
            // loopback has no shared broadcast domain: the device is bound from its address in the database
            StaticBindingUtility.bindDevice(session.getExpectedNode(devicePath));
        }

        assertEquals("dev2", RPUtility.readPropertyAsString(conn, "DEV:202", "DEV:202", BACnet.PROPID_OBJECT_NAME, -1));
        ASNBuffer written = new ASNBuffer(8);
        written.encodeReal(-1, 2.5f);
        BACnetServiceUtility.writeProperty(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC),
                "DEV:202", "AV:1", BACnet.PROPID_PRESENT_VALUE, -1, 16, written);
        // Reading back shows the write through the client service reached the device.
        assertEquals(2.5f, RPUtility.readProperty(conn, "DEV:202", "AV:1", BACnet.PROPID_PRESENT_VALUE, -1).decodeReal(-1));

        try (CoreDataSession session = CoreDataSession.open())
        {
            session.useFieldDataSession();
            CoreNode value = session.getExpectedNode(devicePath + "/eq/value");
            CoreNode parameter = session.getExpectedNode(devicePath + "/eq/parameter");
            assertTrue(session.getFieldDataSession().makeFresh(value, true, true, -1));
            assertTrue(session.getFieldDataSession().makeFresh(parameter, true, true, -1));
            assertEquals(2.5f, Float.parseFloat(value.getValueString()));
            assertEquals(10.0f, Float.parseFloat(parameter.getValueString()));
        }

        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.useFieldDataSession();
            session.getExpectedNode(devicePath + "/eq/value").setValueString("7.5");
            session.getExpectedNode(devicePath + "/eq/parameter").setValueString("3.5");
            session.commit();
        }
        float value = 0;
        byte[] parameter = null;
        // value starts at 0, so the first check is true and parameter[0] is read only after the
        // file has been read once. Up to 50 tries 100 ms apart; 0x40 is the first byte of 3.5
        // (0x40600000).
        for (int i = 0; i < 50 && (value != 7.5f || parameter[0] != 0x40); i++)
        {
            Thread.sleep(100);
            value = RPUtility.readProperty(conn, "DEV:202", "AV:1", BACnet.PROPID_PRESENT_VALUE, -1).decodeReal(-1);
            parameter = file.readFile(0, 4).getByteStream();
        }
        assertEquals(7.5f, value);
        assertArrayEquals(new byte[]{0x40, 0x60, 0, 0}, parameter);
    }

    @Test
    @Order(3)
    void valueAlreadyReadIsReportedFreshWithoutWaiting() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open())
        {
            session.useFieldDataSession();
            CoreNode value = session.getExpectedNode(devicePath + "/eq/value");
            assertTrue(session.getFieldDataSession().makeFresh(value, true, true, -1));
            // the value just read is the one last seen, so it is not read again
            value.setOldTimestamp(value.getTimestamp());
            assertTrue(session.getFieldDataSession().makeFresh(value, false, true, -1));
        }
    }
}
