/*
 * Builds a writable test system with a CCN connection, a site, a group and one known device whose
 * equipment is attached by hand. It then starts field communication against a loopback gateway
 * that reports a matching device, and drives the web UI's discovery messages through a logged-in
 * browser. The test logs in, opens the site's page to get a browser session and reads the
 * discovery table. It then asks for a scan of a single bus address and polls for changes until the
 * reported model appears. The fixture is static: start runs once before the test and stop once
 * after it.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.comm.ccn.CcnGatewayStandIn;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CCN discovery table of the web UI as its page's script asks the AutodiscoveryRegistrant for
 * it, against the CCN gateway stand-in on loopback: the table, a scan of a bus range, then the
 * table's changes as the discovery reports the device it found.
 */
class CcnDiscoveryTableTest
{
    private static CcnGatewayStandIn gateway;

    @BeforeAll
    static void start() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=ccn");
        gateway = new CcnGatewayStandIn("127.0.0.1", 50005, 1);
        // The gateway's device sits at bus 0, address 12 and reports the model PIC6, which is the
        // address the scan targets and the value the poll loop waits for.
        gateway.addDevice(0, 12, "AHU1", "PIC6");

        // With a non-temporary password the login goes straight to the main page, which the
        // browser's wbs() requires of the redirect.
        WebTestSystem.start("ccndisc", "Secret-1", false);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").setValueString("true");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "ccnip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
            // Each pair becomes a named child holding its value, so the connection reaches the
            // gateway on loopback.
            for (String[] s : new String[][] { { "ip_address", "127.0.0.1" }, { "port", "47813" }, { "element", "239" }, { "gateway_address", "127.0.0.1" } })
                conn.createChild((short) 407, s[0]).setValueString(s[1]);
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            tuning.createChild((short) 403, "timeout").setValueString("1000");
            tuning.createChild((short) 403, "retries").setValueString("1");
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            site.createChild((short) 407, "timezone").setValueString("UTC");
            CoreNode group = site.createChild((short) 599, "ccngroup");
            // The group reaches its connection through this child, whose TARGET is the
            // connection's path.
            group.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            // the device as the system knows it already
            CoreNode ahu = group.createChild((short) 602, "ahu1");
            ahu.setDisplayName("AHU 1");
            // MAC address 12 on network 0 equals the gateway device's address, so the table shows
            // this node's BusAddress as "0,12".
            ahu.setIntAttribute(CoreNode.MAC_ADDRESS, 12);
            ahu.setIntAttribute(CoreNode.NETWORK_NUMBER, 0);
            ahu.createChild((short) 603, "driver");
            // its equipment, made by hand (not autodiscovered, so the discovery generates none),
            // attached to an integrator and controlled by the device
            CoreNode equipment = CloneNodeHelper.createChildByClone(session.getExpectedNode("/trees/geographic"), "/defs/master/bacnet/new_equipment", "ahu1_eq", true);
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "ahu").getPath());
            equipment.createChild((short) 608, "ccn_device");
            equipment.setAttribute(CoreNode.DEVICE, site.createChild((short) 204, "integrator").getPath());
            equipment.setAttribute(CoreNode.CONTROL_DEVICE, ahu.getPath());
            // Paired with CONTROL_DEVICE above, this child gives the device a link back to its
            // equipment.
            ahu.createChild((short) 71, "~ahu1_eq").setAttribute(CoreNode.TARGET, equipment.getPath());
            site.setAttribute(CoreNode.ACTION_SET, "~actions");
            site.createChild((short) 46, "~actions").setAttribute(CoreNode.DEFINITION, "/defs/core/actionsets/location");
            session.commit();
        }
        // Field communication must be running before the group's connection is opened below; a
        // false result fails setup at once.
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
        try (CoreDataSession session = CoreDataSession.open(new ServiceUserSession("ccn")))
        {
            ConnectionManager.connectTo(session.getExpectedNode("/trees/network/site/ccngroup"));
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Shutdown runs in the reverse order of setup: subsystems first, then the web system, and
        // the gateway last.
        CoreApp.getSubsystemManager().stopAllSubsystems();
        WebTestSystem.stop();
        gateway.close();
    }

    static String query(String params)
    {
        // Wraps the given parameters in the message envelope addressed to AutodiscoveryRegistrant.
        // For example, a findAll command param ends up inside BODY/QUERY. Because the result
        // starts with "<", Browser.send posts it as text/xml.
        return "<MESSAGES realmId=\"discRealm\" channelId=\"1\"><MESSAGE messageTypeId=\"xvaluequery\" consumerId=\"AutodiscoveryRegistrant\""
                + " messageId=\"1\" form=\"xml\" priority=\"1\" seqnum=\"1\"><BODY><QUERY>" + params + "</QUERY></BODY></MESSAGE></MESSAGES>";
    }

    @Test
    void tableUpdatesAsTheDiscoveryReports() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // Opens the site's page in this browser session before any message is sent, as a real
        // browser would before its scripts run.
        browser.send("/~abspath/trees/network/site?a=schedules&wbs=" + wbs + "&lcount=1", null);
        String msg = "/_common/servlet/lvl5/msg?wbs=" + wbs;
        // the table as the page loads it: the device's equipment, not yet seen in the field
        String table = browser.send(msg, query("<PARAM name=\"command\">findAll</PARAM>")).body;
        assertEquals(200, browser.code, table);
        assertTrue(table.contains("<VALUE id=\"BusAddress\">0,12</VALUE><VALUE id=\"State\">UNKNOWN</VALUE>"), table);

        // Start and end bus are both 0 and start and end device both 12, so the scan covers
        // exactly one address.
        browser.send(msg, query("<PARAM name=\"command\">scanRange<PARAM name=\"startbus\">0</PARAM><PARAM name=\"endbus\">0</PARAM>"
                + "<PARAM name=\"startdevice\">12</PARAM><PARAM name=\"enddevice\">12</PARAM></PARAM><PARAM name=\"discoverTables\">false</PARAM>"));
        assertEquals(200, browser.code, browser.body);
        StringBuilder changes = new StringBuilder();
        // At most 50 polls 200 ms apart, about 10 seconds, stopping as soon as PIC6 appears. Each
        // answer is appended so the assertions see every change reported along the way.
        for (int i = 0; i < 50 && !changes.toString().contains("PIC6"); i++)
        {
            Thread.sleep(200);
            changes.append(browser.send(msg, query("<PARAM name=\"command\">reqDevs</PARAM>")).body);
        }
        // its row comes back changed, with the state and model the stand-in reported
        assertTrue(changes.toString().matches("(?s).*<CHANGES id=\"devices\"><NODE id=\"id_\\d+\" cloneid=\"defaultClone\">.*"), changes.toString());
        assertTrue(changes.toString().contains("<VALUE id=\"State\">EXISTING</VALUE>"), changes.toString());
        assertTrue(changes.toString().contains("<VALUE id=\"FieldModelNumber\">PIC6</VALUE>"), changes.toString());
    }
}
