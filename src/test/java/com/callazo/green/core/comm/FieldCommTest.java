package com.callazo.green.core.comm;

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
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Field communications on a new Derby system with a BACnet/IP connection node on loopback (the
 * stack's test port): FieldComm starts and loads the connection's settings; the connection's
 * stack needs its licensed thread count, so without a licence it does not come up.
 */
class FieldCommTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("comm1");
        CoreDatabaseServer.open("comm1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "bacnetip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");
            conn.setAttribute(CoreNode.DISPLAY_NAME, "BACnet/IP");
            setting(conn, "ip_address", "127.0.0.1");
            setting(conn, "subnetmask", "255.255.255.252");
            setting(conn, "port", "65530");
            setting(conn, "network_node", "");
            setting(conn, "foreign_device", "local");
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            for (String[] p : new String[][]{{"dosync", "10000"}, {"timeout", "2000"}, {"retries", "1"}, {"bacnet_registerfd_interval", "0"}})
                tuning.createChild((short) 403, p[0]).setValueString(p[1]);
            // the connection starts only when a network of a site uses it
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            CoreNode network = site.createChild((short) 201, "ipnet");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            session.commit();
        }
    }

    private static void setting(CoreNode conn, String name, String value) throws Exception
    {
        conn.createChild((short) 407, name).setValueString(value);
    }

    @AfterAll
    static void back()
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
    }

    @Test
    void bacnetIpConnectionLoadsItsNodeThenNeedsTheLicensedThreadCount() throws Exception
    {
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        Connection conn = ConnectionManager.getConnection("bacnetip");
        // the node's settings load; the stack's thread count is a licensed feature, so it stays down
        assertEquals(Connection.STOPPED, conn.getState());
        ConnectionInitializationException e = assertThrows(ConnectionInitializationException.class, () -> conn.start(false));
        assertEquals("The feature BacnetIPThreads is not a Integer", e.getMessage());
    }
}
