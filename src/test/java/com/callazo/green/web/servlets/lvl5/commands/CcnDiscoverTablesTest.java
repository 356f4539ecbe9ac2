/*
 * Licenses the CCN protocol and starts a CCN gateway on loopback holding one device with two point
 * tables. It then starts the web test system and writes a connection, a site, a group and a device
 * node that lead to that gateway. The field communication subsystem is started and the group
 * connected before any test runs. Teardown stops the subsystems before the web system and closes
 * the gateway last.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.comm.ccn.CcnGatewayStandIn;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web UI's "ccnDiscoverTables" action, as the browser asks the action servlet for it at a CCN
 * device's location, against the CCN gateway stand-in on loopback: the device's tables are
 * discovered into the system below its driver.
 */
class CcnDiscoverTablesTest
{
    private static CcnGatewayStandIn gateway;
    private static String devicePath;

    @BeforeAll
    static void start() throws Exception
    {
        // Licensing comes first, ahead of the gateway and the web system, with ccn among the
        // product's protocols.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=ccn");
        gateway = new CcnGatewayStandIn("127.0.0.1", 50005, 1);
        CcnGatewayStandIn.Device device = gateway.addDevice(0, 12, "AHU1", "PIC6");
        // The table names STATUS and SETPOINT are what the test later finds as display names below
        // the device's driver node.
        gateway.addPointTable(device, 0x11, 1, "STATUS",
                new CcnGatewayStandIn.Point("SAT", "Supply air temp", 88, 1, 0, 1, -40, 245, 55.5f, 1));
        gateway.addPointTable(device, 0x17, 1, "SETPOINT",
                new CcnGatewayStandIn.Point("CSP", "Cooling setpoint", 88, 1, 2, 11, 40, 90, 72, 1));

        WebTestSystem.start("ccnweb", "Secret-1", false);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Enables CCN in the system settings before the connection node is built from its
            // clone definition.
            session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").setValueString("true");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "ccnip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
            for (String[] s : new String[][] { { "ip_address", "127.0.0.1" }, { "port", "47812" }, { "element", "239" }, { "gateway_address", "127.0.0.1" } })
                conn.createChild((short) 407, s[0]).setValueString(s[1]);
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            tuning.createChild((short) 403, "timeout").setValueString("1000");
            tuning.createChild((short) 403, "retries").setValueString("1");
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            site.createChild((short) 407, "timezone").setValueString("UTC");
            CoreNode group = site.createChild((short) 599, "ccngroup");
            // The group reaches its connection through this ~connection child, whose target is the
            // connection node's path.
            group.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            CoreNode ahu = group.createChild((short) 602, "ahu1");
            ahu.setDisplayName("AHU 1");
            // These reuse the two numbers, 0 and 12, that the device was added to the gateway
            // with.
            ahu.setIntAttribute(CoreNode.MAC_ADDRESS, 12);
            ahu.setIntAttribute(CoreNode.NETWORK_NUMBER, 0);
            // Tables are discovered into this driver node, which the test reads back afterwards.
            ahu.createChild((short) 603, "driver");
            // its tabs in the web UI, as an area's (no CCN device template gives it a file set)
            ahu.setAttribute(CoreNode.ACTION_SET, "~actions");
            ahu.createChild((short) 46, "~actions").setAttribute(CoreNode.DEFINITION, "/defs/core/actionsets/location");
            session.commit();
            // The path is kept only after the commit, for the page request and for the check in
            // the test.
            devicePath = ahu.getPath();
        }
        // The subsystem is started before the group is connected, and the assertion ends setup if
        // the start reports failure.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("ccn")))
        {
            ConnectionManager.connectTo(session.getExpectedNode("/trees/network/site/ccngroup"));
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        WebTestSystem.stop();
        gateway.close();
    }

    @Test
    void discoversTheTablesOfTheDeviceAtTheLocation() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // a page of the device's location binds the session there
        browser.send("/~abspath" + devicePath + "?a=schedules&wbs=" + wbs + "&lcount=1", null);
        assertEquals(200, browser.code, browser.body);
        browser.send("/_common/servlet/lvl5/action?wbs=" + wbs + "&action=ccnDiscoverTables", null);
        assertEquals(200, browser.code, browser.body);
        // Besides the 200 status, the body must not contain Unknown command.
        assertFalse(browser.body.contains("Unknown command"), browser.body);

        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("check")))
        {
            List<String> tables = new ArrayList<>();
            // Tables sit one level down, inside each category child of the driver, and only
            // children of type 604 are counted. The assertion message carries the names found and
            // the action's answer.
            for (CoreNode category : session.getExpectedNode(devicePath + "/driver").getChildren())
                for (CoreNode table : category.getChildrenByType((short) 604))
                    tables.add(table.getDisplayName());
            assertTrue(tables.containsAll(List.of("STATUS", "SETPOINT")), tables + " " + browser.body);
        }
    }
}
