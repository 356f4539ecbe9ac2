/*
 * Starts three stacks on loopback: a router whose link manager holds one BACnet/IP link on network
 * 1 and one on network 2, stack A, and a simulated stack B. A's binding table is filled by hand
 * with the router as its path to network 2 and with B's address on that network, so A's
 * ReadProperty of B's object name has to pass through the router. The finally block stops each
 * stack that was created.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetStackType;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;
import com.callazo.green.common.CJNamedIntValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 12: a router stack joins network 1 (with stack A) and network 2 (with stack B, the
 * simulated device) through two links; A, which knows the router as its way to network 2, reads
 * the name of B's device through it.
 */
class RouterTest
{
    @Test
    void readsADeviceOnTheOtherNetworkThroughTheRouter() throws Exception
    {
        byte[] ipA = {127, 0, 104, 1};
        byte[] ipR1 = {127, 0, 104, 5};
        byte[] ipR2 = {127, 0, 104, 9};
        byte[] ipB = {127, 0, 104, 13};
        // Each stays null until it is assigned, so the finally block skips any stack that was
        // never created.
        BACnetProtocol a = null, b = null, router = null;
        try
        {
            BACnetDataLinkManager links = new BACnetDataLinkManager();
            links.clearPreregisterDatalink();
            links.setStackType(BACnetStackType.ROUTER_BACNETSTACK);
            // The network numbers given here are the ones A's bindings use: ipR1 is the router's
            // address on network 1, where A sends, and ipR2 is its address on network 2, where B
            // sits.
            links.registerDataLink(1, new BACnetDataLinkIP(LoopbackPair.PORT, new BACnetAddress(1, ipR1, LoopbackPair.MASK)));
            links.registerDataLink(2, new BACnetDataLinkIP(LoopbackPair.PORT, new BACnetAddress(2, ipR2, LoopbackPair.MASK)));
            links.setHomeDataLink(1);
            router = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1), false, 0, 255,
                    links, new DefaultStackStatisticsFactory("router"));
            // The router's stack gets no link of its own (null); the manager passed to its
            // constructor carries both links. The manager is started after the stack because it is
            // handed that stack.
            router.start("router", null, "router Server", 304, 1, false, false, true);
            links.start("router", router);

            a = LoopbackPair.start("stackA", ipA, 104);
            b = LoopbackPair.startSimulated("stackB", ipB, 204);
            int deviceB = BACnet.makeObjid(8, 204);
            // Network 2 is reached through the router's MAC on network 1, so A sends requests for
            // network 2 to ipR1.
            a.getDevice().getAddressBindingTable().addNetBinding(new BACnetRouterAddress(2, LoopbackPair.mac(ipR1), 0, 0), false);
            // B is bound by network 2 and its own MAC there, which makes it a remote device for A
            // rather than one on A's link.
            a.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(deviceB, new BACnetAddress(2, LoopbackPair.mac(ipB))), false);

            ASNBuffer name = (ASNBuffer) new BACnetClientHelper(a).readProperty(deviceB, deviceB, BACnet.PROPID_OBJECT_NAME, -1);
            // The name read through the router must equal the name B's device reports locally.
            assertEquals(b.getDevice().getName(), name.decodeCharacterString(-1));
        }
        finally
        {
            if (a != null) a.stop();
            if (b != null) b.stop();
            if (router != null) router.stop();
        }
    }
}
