/*
 * Starts a BACnet/IP stack that plays the controller, then a core test system whose bacnet/ip
 * network reaches it through the service port connection. That network holds a router device with
 * the controller's instance and address. FieldComm is started and the connection is polled until
 * it is connected. The laptop's stack is then given the controller's address binding. The test
 * polls the listener until its location is that device's dbid. The static fields carry the
 * controller stack and the dbid from setup to the test and to teardown.
 */
package com.callazo.green.fieldassistant.serviceportlistener;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.TestRouter;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.utility.DeviceNodeHelper;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The field local-access listener, behind the licence check (product FA): a laptop's BACnet/IP
 * service port connection reaches a controller (this project's own stack, its router answering the
 * service port's routing request) and the listener maps the connection to the controller's device
 * in the system. Settings point the service port at this machine's loopback: this computer's
 * address on the link and the controller's.
 */
class ServicePortListenerTest
{
    /**
     * The controller's address, the same one set as the service port's deviceaddress below.
     */
    private static final byte[] CONTROLLER_IP = {127, 0, (byte) 184, 1};
    private static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};
    private static final int PORT = 65530;
    private static final int INSTANCE = 3184;

    private static BACnetProtocol controller;
    private static long deviceDbid;

    @BeforeAll
    static void system() throws Exception
    {
        LicensedState.begin("WC", "FA", "8.0", "product.config.protocols=bacnet");
        // These settings put the laptop side at .2 and the device side at .1, both on the
        // controller's subnet.
        CJProduct.setProperty("connection.bacnetipserviceport.ipaddress", "127.0.184.2");
        CJProduct.setProperty("connection.bacnetipserviceport.deviceaddress", "127.0.184.1");
        CJProduct.setProperty("connection.bacnetipserviceport.ipaddrresponsetimeout", "1");

        controller = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        BACnetTestDeviceSpec spec = new BACnetTestDeviceSpec(INSTANCE, "controller", 24, new AddressBindingTable(0, null));
        controller.start(spec, "controller", new BACnetDataLinkIP(PORT, new BACnetAddress(0, CONTROLLER_IP, MASK)), "controller Server", INSTANCE, 0, false);
        // Given 1, the same number the system's network is set to below, so the service port's
        // routing request has a router to answer it.
        controller.getNetLayer().setRouter(new TestRouter(1, controller));

        File base = CoreTestSystems.enter();
        FileUtils.copyDirectory(new File("install/drivers"), new File(base, "drivers"));
        CoreTestSystems.create("sp1");
        CoreDatabaseServer.open("sp1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The system's own device instance, 1184, differs from the controller's 3184.
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1184");
            CoreNode site = Site.createSite(session.getExpectedNode("/trees/network")).getNode();
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            // the laptop reaches the network through the service port
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            // Its name, bacnetipserviceport, is the name the connection is looked up by once
            // FieldComm runs.
            CoreNode servicePort = session.getExpectedNode("/defs/core/connectionclones/bacnetipserviceport").clone(connections, "bacnetipserviceport");
            servicePort.setAttribute(CoreNode.KEY, servicePort.getPath());
            // The service port uses the controller's port, 65530.
            servicePort.getChild("port").setValueString(Integer.toString(PORT));
            // Ties the network to the service port connection, so the devices on it are reached
            // that way.
            network.getChild("~connection").setCoreNodeAttribute(CoreNode.TARGET, servicePort);
            CoreHWDevice device = DeviceNodeHelper.createDevice(network, "/defs/master/bacnet/new_device_router", "generic", "generic_router", "controller");
            // Matches the controller stack's instance, 3184, and the MAC address below matches its
            // IP and port, so the listener can map the connection to this device.
            device.setDeviceNumber(INSTANCE);
            device.setAttribute(CoreNode.MAC_ADDRESS, "127.0.184.1:65530");
            // Kept for the final assertion; the session is closed once this block ends.
            deviceDbid = device.getDbid();
            // Committed before FieldComm starts, so the subsystem sees the connection and network
            // as configured here.
            session.commit();
        }
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        Connection conn = ConnectionManager.getConnection("bacnetipserviceport");
        // Polls every 100 ms for at most 200 tries, up to about 20 seconds, before the assertion.
        for (int i = 0; i < 200 && conn.getState() != Connection.CONNECTED; i++)
            Thread.sleep(100);
        assertEquals(Connection.CONNECTED, conn.getState());
        // loopback has no shared broadcast domain: the laptop's stack is told where the controller is
        BACnetProtocol laptop = ((BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor()).getProtocol();
        // Object type 8 with instance 3184 is the controller's device identifier. The six-byte
        // address is the IP followed by the port, high byte first: 65530 is 0xFFFA, giving 0xFF
        // then 0xFA, which is -6 as a Java byte.
        laptop.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(BACnet.makeObjid(8, INSTANCE),
                new BACnetAddress(0, new byte[]{127, 0, (byte) 184, 1, (byte) (PORT >> 8), (byte) PORT})), false);
    }

    @AfterAll
    static void back()
    {
        // Teardown order: listener first, then the subsystems, then the test system, and the
        // controller stack last. The null check covers setup failing before the controller was
        // built.
        ServicePortListener.close();
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        if (controller != null)
            controller.stop();
    }

    @Test
    void theListenerMapsTheServicePortToTheControllersLocation() throws Exception
    {
        ServicePortListener.init();
        ServicePortListener listener = ServicePortListener.getInstance();
        // Checked at once, without waiting, since the connection was already connected in setup.
        assertTrue(listener.isServicePortConnected());
        // The location may take time to appear, so it is polled every 100 ms for at most 300
        // tries, up to about 30 seconds.
        for (int i = 0; i < 300 && listener.getCurrentLocation() == null; i++)
            Thread.sleep(100);
        // The dbid is boxed so that it is compared as an object with the location the listener
        // returns.
        assertEquals(Long.valueOf(deviceDbid), listener.getCurrentLocation());
    }
}
