package com.callazo.green.core.download;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.LoopbackPair;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.core.main.CoreApp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The download of a control program's parameters to its device, on a new Derby system. The device,
 * served by a second stack of this project on loopback, holds the program's parameter file
 * (FILE:101, program 1) as its last download left it: a setpoint of 10.0 and the parameter stamp
 * 1000. In the database the setpoint is 3.5 and the program is marked for a parameter download.
 * The download service plans, queues and runs the download through the device's BACnet/IP
 * connection: without a licence the connection does not start and the task fails there; behind
 * the licence check the service writes the program's new parameter file to the device, which then
 * holds the new setpoint and a new stamp, kept in the database as the stamp of the last download.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramDownloadTest
{
    /**
     * These are static because the ordered tests share them: test 2 uses the same simulated device
     * and parameter file as test 1.
     */
    private static BACnetProtocol device;
    private static FileObject parameters;
    private static NetworkTaskId program;

    @TempDir
    static Path files;

    @BeforeAll
    static void system() throws Exception
    {
        // Instance 202 is the one the equipment's device node and the DEV:202 parameter accesses
        // name.
        device = LoopbackPair.startSimulated("dev2", new byte[]{127, 0, 0, 5}, 202);
        parameters = new FileObject(files.toString(), "pars", 101);
        // These are the eight bytes of the file: the setpoint float at offset 0 and the stamp int
        // at offset 4, both big-endian as ByteBuffer reads them back in test 2.
        parameters.writeFile(0, new byte[]{0x41, 0x20, 0, 0, 0, 0, 0x03, (byte) 0xE8});
        device.getDevice().addLocalObject(parameters);

        CoreTestSystems.enter();
        CoreTestSystems.create("dl1");
        CoreDatabaseServer.open("dl1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
            CoreNode site = Site.createSite(session.getExpectedNode("/trees/network")).getNode();
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            CoreNode conn = network.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("subnetmask").setValueString("255.255.255.252");
            // The MAC address set in test 2 uses the same port.
            conn.getChild("port").setValueString("65530");

            CoreNode dev = session.getExpectedNode("/defs/master/bacnet/new_device").clone(network, "dev2");
            dev.setAttribute(CoreNode.DEFINITION, "/defs/master/bacnet/new_device");
            dev.setAttribute(CoreNode.ACCESS_TYPE, "mpx1");
            dev.setAttribute(CoreNode.INSTANCE_NUMBER, "202");
            dev.createChild((short) 253, "driver");

            // the control program: its definition lists its microblocks in execution order; the
            // parameter file holds the setpoint at 0 and the parameter stamp at 4
            CoreNode gcp = session.getExpectedNode("/defs/gcps").createChild((short) 200, "prog");
            CoreNode execution = gcp.createChild((short) 4, "execution");
            execution.createChild((short) 3, "e1").setAttribute(CoreNode.TARGET, gcp.createChild((short) 4, "program").getPath());
            execution.createChild((short) 3, "e2").setAttribute(CoreNode.TARGET, gcp.createChild((short) 4, "mb1").getPath());
            // the control program of the gcp (an equipment is a delta master of its definition)
            CoreNode definition = CoreTestSystems.controlProgram(session, "prog");
            definition.setAttribute(CoreNode.DEFINITION, gcp.getPath());
            CoreNode equipment = dev.createChild((short) 207, "eq");
            equipment.setAttribute(CoreNode.DEFINITION, definition.getPath());
            equipment.setAttribute(CoreNode.ACCESS_TYPE, "mpx1");
            equipment.setAttribute(CoreNode.INSTANCE_NUMBER, "1");
            // This is the size of the whole parameter file, the eight bytes written above and read
            // back with readFile(0, 8).
            equipment.setAttribute(CoreNode.PARFILESIZE, "8");
            CoreNode programNode = equipment.createChild((short) 4, "program");
            parameter(programNode, "par_stamp", "par,4,normal,0,0;bfile,1,DEV:202,FILE:101,4", "1000");
            // The sync stamp starts equal to the device's stamp, so test 2 can see it move to the
            // newly written stamp.
            programNode.createChild((short) 403, "sync_par_stamp").setValueString("1000");
            programNode.createChild((short) 407, "program_location");
            parameter(equipment.createChild((short) 4, "mb1"), "setpoint", "par,4,real,0,0;bfile,1,DEV:202,FILE:101,0", "3.5");
            equipment.setParNeedsWriting(true);
            program = new NetworkTaskId(equipment);
            session.commit();
        }
    }

    private static void parameter(CoreNode parent, String name, String access, String value) throws Exception
    {
        // The stamp parameter takes the same type as sync_par_stamp, and every other parameter
        // takes 404.
        CoreNode node = parent.createChild(name.equals("par_stamp") ? (short) 403 : (short) 404, name);
        node.setAttribute(CoreNode.ACCESS, access);
        node.setBooleanAttribute(CoreNode.IS_DOWNLOADED, true);
        node.setValueString(value);
    }

    @AfterAll
    static void back()
    {
        // Subsystems stop before the test systems are left. The device is null if the setup failed
        // before starting it.
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        if (device != null)
            device.stop();
    }

    @Test
    @Order(1)
    void withoutALicenceTheDownloadFailsAtTheConnection() throws Exception
    {
        // Order(1) runs this before any LicensedState.begin, so FieldComm starts without a
        // licence.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        try
        {
            NetworkTaskControllerImpl controller = new NetworkTaskControllerImpl();
            controller.addPending(program, TaskSet.PARAM_DOWN);

            NetworkTask task = controller.getTask(program);
            // The poll gives up after 200 × 100 ms = 20 s, and the assertion then shows the state
            // reached.
            for (int i = 0; i < 200 && task.getWaitState() != NetworkWaitState.failure; i++)
                Thread.sleep(100);
            assertEquals(NetworkWaitState.failure, task.getWaitState());
            assertEquals(NetworkFailureType.Communications, task.getFailureType());
            assertTrue(task.getFailureDetails().contains("Acquire connection"), task.getFailureDetails());
        }
        finally
        {
            // This stops FieldComm so that test 2 starts it afresh, behind the licence.
            CoreApp.getSubsystemManager().stopAllSubsystems();
        }
    }

    @Test
    @Order(2)
    void parameterFileIsWrittenToTheDevice() throws Exception
    {
        // The licence must begin before the address is set and FieldComm starts, both of which
        // depend on the check.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet");
        // the device's address: setting it looks up the device definitions (for its BBMD
        // capability), which the program reads only behind the licence check
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode(program.getPath()).getParent().setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.5:65530");
            session.commit();
        }
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        Connection conn = ConnectionManager.getConnection("bacnetip");
        // The connection gets up to 100 × 100 ms = 10 s to come up.
        for (int i = 0; i < 100 && conn.getState() != Connection.CONNECTED; i++)
            Thread.sleep(100);
        assertEquals(Connection.CONNECTED, conn.getState());
        try (CoreDataSession session = CoreDataSession.open())
        {
            // loopback has no shared broadcast domain: the device is bound from its address in the database
            StaticBindingUtility.bindDevice(session.getExpectedNode(program.getPath()));
        }

        new NetworkTaskControllerImpl().addPending(program, TaskSet.PARAM_DOWN);

        ByteBuffer file = ByteBuffer.wrap(parameters.readFile(0, 8).getByteStream());
        // An exact float compare is used, because 3.5 is exactly representable and the device
        // stores the value as written.
        for (int i = 0; i < 200 && file.getFloat(0) != 3.5f; i++)
        {
            Thread.sleep(100);
            file = ByteBuffer.wrap(parameters.readFile(0, 8).getByteStream());
        }
        assertEquals(3.5f, file.getFloat(0));
        int stamp = file.getInt(4);
        // Only that the stamp grew past the old 1000 is checked, not its value.
        assertTrue(stamp > 1000, "parameter stamp " + stamp);
        // the sync stamp is copied once the write has been answered (DownloadServiceCallback)
        String synced = null;
        // synced is null on the first pass, so the first read happens without sleeping. There are
        // up to 100 reads in all.
        for (int i = 0; i < 100 && !Integer.toString(stamp).equals(synced); i++)
        {
            if (synced != null)
                Thread.sleep(100);
            try (CoreDataSession session = CoreDataSession.open())
            {
                synced = session.getExpectedNode(program.getPath() + "/program").getChild("sync_par_stamp").getValueString();
            }
        }
        assertEquals(Integer.toString(stamp), synced);
    }
}
