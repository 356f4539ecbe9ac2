package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Job 5: stack A finds stack B with Who-Is and learns B's address from B's I-Am. Both sit in one
 * /29 on loopback, so both bind its broadcast address 127.0.16.7; only the socket bound last (A's)
 * receives what is sent there, so A sends its Who-Is to B's address and B's broadcast I-Am reaches
 * A. A Who-Is whose range leaves B out gets no answer.
 */
class WhoIsIAmTest
{
    private static final byte[] MASK29 = {(byte) 255, (byte) 255, (byte) 255, (byte) 248};

    @Test
    void iAmFromTheOtherStackFillsTheBindingTable() throws Exception
    {
        byte[] ipA = {127, 0, 16, 1};
        byte[] ipB = {127, 0, 16, 5};
        // B starts first, so A binds the shared broadcast address last and is the one to receive
        // B's broadcast I-Am.
        BACnetProtocol b = LoopbackPair.startSimulated("stackB", ipB, 216, MASK29);
        // This stays null until A starts, so finally stops A only when it exists.
        BACnetProtocol a = null;
        try
        {
            a = LoopbackPair.start("stackA", ipA, 116, MASK29);
            int deviceB = BACnet.makeObjid(8, 216);
            BACnetClientHelper client = new BACnetClientHelper(a);
            BACnetAddress addressB = new BACnetAddress(0, LoopbackPair.mac(ipB));

            // Instances 300 to 400 leave out B's 216, so no I-Am comes and no binding is made.
            client.sendWhoIs(addressB, BACnet.makeObjid(8, 300), BACnet.makeObjid(8, 400));
            assertNull(a.getDevice().getAddressBindingTable().getAddressBinding(deviceB, 1));

            // Instances 200 to 299 include 216, so B answers with an I-Am.
            client.sendWhoIs(addressB, BACnet.makeObjid(8, 200), BACnet.makeObjid(8, 299));
            BACnetAddressBinding binding = a.getDevice().getAddressBindingTable().getAddressBinding(deviceB, 3);
            assertNotNull(binding);
            assertArrayEquals(LoopbackPair.mac(ipB), binding.getAddress().getMacAddress());
            // This is the vendor identifier carried in B's I-Am.
            assertEquals(24, binding.getVendorId());
        }
        finally
        {
            if (a != null) a.stop();
            b.stop();
        }
    }
}
