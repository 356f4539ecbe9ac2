/*
 * Creates a test system holding a site, a BACnet network and a router device cloned from master
 * definitions. An IP address is then edited through the binder, and the router node's MAC_ADDRESS
 * attribute is checked. The setup runs once per class, and CoreTestSystems.enter and leave bracket
 * it.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.coreaccess.ConnectionSettingsHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The BACnet addressing settings of the internal router on a connection page.
 */
class BacnetAddressingValueBinderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("bacnetaddr");
        CoreDatabaseServer.open("bacnetaddr", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Each node is cloned from a master definition; the resulting path
            // /trees/network/site1/net1/router is the one the test reads back.
            CoreNode site = CloneNodeHelper.createChildByClone(session.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true);
            CoreNode network = CloneNodeHelper.createChildByClone(site, "/defs/master/bacnet/new_network", "net1", true);
            CoreNode router = CloneNodeHelper.createChildByClone(network, "/defs/master/bacnet/new_device", "router", true);
            // The router device-type definition is set on the cloned device before commit, so the
            // binder finds it as that kind of device.
            router.setAttribute(CoreNode.DEFINITION, "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter");
            router.setAttribute(CoreNode.MAC_ADDRESS, "192.0.2.5");
            // Committed so that the test's own writable session sees these nodes.
            session.commit();
        }
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void anEditedRouterIpAddressIsSaved() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            BacnetAddressingValueBinder binder = new BacnetAddressingValueBinder(new ConnectionSettingsHelper(session));
            // The association is named "ip", with primitive id bacnet_router_ip_address and the
            // binder under test.
            SingleValuedAssociation ipAddress = new SingleValuedAssociation("ip", "bacnet_router_ip_address", binder);
            // The same value is given to setValue and validate; the attribute is then read in the
            // same session, without a commit.
            binder.setValue(ipAddress, "192.0.2.6");
            assertFalse(binder.validate(ipAddress, "192.0.2.6").isFailure());
            assertEquals("192.0.2.6", session.getExpectedNode("/trees/network/site1/net1/router").getAttribute(CoreNode.MAC_ADDRESS));
        }
    }
}
