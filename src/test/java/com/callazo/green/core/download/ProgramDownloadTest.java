package com.callazo.green.core.download;

import com.callazo.green.core.comm.FieldComm;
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
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A program download to a BACnet device of a new Derby system is planned, queued and run by the
 * download service up to the device's connection; the BACnet/IP connection needs its licensed
 * thread count to start, so without a licence the task fails there.
 */
class ProgramDownloadTest
{
    private static NetworkTaskId device;

    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("dl1");
        CoreDatabaseServer.open("dl1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "bacnetip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");
            conn.setAttribute(CoreNode.DISPLAY_NAME, "BACnet/IP");
            for (String[] p : new String[][]{{"ip_address", "127.0.0.1"}, {"subnetmask", "255.255.255.252"}, {"port", "65530"}, {"network_node", ""}, {"foreign_device", "local"}})
                conn.createChild((short) 407, p[0]).setValueString(p[1]);
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            for (String[] p : new String[][]{{"dosync", "10000"}, {"timeout", "2000"}, {"retries", "1"}, {"bacnet_registerfd_interval", "0"}})
                tuning.createChild((short) 403, p[0]).setValueString(p[1]);
            CoreNode network = session.getExpectedNode("/trees/network").createChild((short) 105, "site").createChild((short) 201, "ipnet");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            CoreNode dev = network.createChild((short) 204, "dev2");
            dev.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
            dev.createChild((short) 253, "driver");
            device = new NetworkTaskId(dev);
            session.commit();
        }
    }

    @AfterAll
    static void back()
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
    }

    @Test
    void plannedDownloadRunsUpToTheConnection() throws Exception
    {
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        NetworkTaskControllerImpl controller = new NetworkTaskControllerImpl();
        controller.addPending(device, TaskSet.MEMORY);

        NetworkTask task = controller.getTask(device);
        for (int i = 0; i < 200 && task.getWaitState() != NetworkWaitState.failure; i++)
            Thread.sleep(100);
        assertEquals(NetworkWaitState.failure, task.getWaitState());
        assertEquals(NetworkFailureType.Communications, task.getFailureType());
        assertTrue(task.getFailureDetails().contains("AcquireConnection"), task.getFailureDetails());
    }
}
