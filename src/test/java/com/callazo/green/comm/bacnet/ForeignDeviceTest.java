package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.common.CJNamedIntValue;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Jobs 5 and 13: stack A runs as a BBMD that accepts foreign devices, and stack B (the simulated
 * device, in another /30) registers with it as a foreign device. B then appears in A's foreign
 * device table, and broadcasts cross between them: A's Who-Has reaches B, whose I-Have reaches A,
 * so A learns which device holds the named object and where that device is.
 */
class ForeignDeviceTest
{
    @Test
    void foreignDeviceIsRegisteredAndAnswersWhoHas() throws Exception
    {
        byte[] ipA = {127, 0, 96, 1};
        byte[] ipB = {127, 0, 96, 5};
        BACnetProtocol a = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        // A is built here rather than through LoopbackPair because its link takes the extra
        // arguments that make it the BBMD; it still uses the pair's port and mask.
        a.start("bbmdA", new BACnetDataLinkIP(LoopbackPair.PORT, new BACnetAddress(0, ipA, LoopbackPair.MASK), 2, true,
                new BACnetWhitelistSettingsImpl()), "bbmdA Server", 196, 0, false, false, true);
        BACnetProtocol b = null;
        try
        {
            b = LoopbackPair.startSimulated("foreignB", ipB, 296);
            // The BBMD is addressed on network 0 by A's 6-byte MAC: its IP followed by the port.
            BACnetAddress bbmd = new BACnetAddress(0, LoopbackPair.mac(ipA));
            b.getFDSupplier().registerAsForeignDevice(bbmd, 60);

            // B reads A's table over the network, so its only entry must be B itself with the
            // time-to-live it registered.
            List<ForeignDeviceRegistrationEntry> fdt = b.getFDSupplier().readForeignDeviceTable(bbmd);
            assertEquals(1, fdt.size());
            assertArrayEquals(LoopbackPair.mac(ipB), fdt.get(0).getAddressAndPort());
            assertEquals(60, fdt.get(0).getTimeToLive());

            int deviceB = BACnet.makeObjid(8, 296);
            BACnetClientHelper client = new BACnetClientHelper(a);
            // Device B is off A's /30, so this binding can arrive only through A's Who-Has being
            // forwarded to B and B's I-Have coming back.
            BACnetObjectBinding found = client.getObjectBinding(deviceB, b.getDevice().getName(), 3000);
            assertNotNull(found);
            assertArrayEquals(LoopbackPair.mac(ipB), a.getDevice().getAddressBindingTable().getAddressBinding(deviceB, 0).getAddress().getMacAddress());
        }
        finally
        {
            // b stays null if startSimulated threw; A is stopped either way.
            if (b != null) b.stop();
            a.stop();
        }
    }
}
