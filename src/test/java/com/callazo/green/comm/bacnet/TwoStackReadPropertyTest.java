package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.common.CJNamedIntValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 1-2: two BACnet/IP stacks on this machine, on loopback only; stack A reads the
 * object-name and object-identifier of stack B's device object with ReadProperty.
 * Both links use the stack's test port 65530 (a loopback link on another port would rebind
 * before each send) on two loopback addresses in different /30 subnets, so their broadcast
 * addresses (127.0.0.3 and 127.0.0.7) and broadcast sockets do not collide.
 */
class TwoStackReadPropertyTest
{
    private static final int PORT = 65530;

    private BACnetProtocol stackA;
    private BACnetProtocol stackB;

    private static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};

    private static BACnetProtocol startStack(String name, byte[] ip, int instance) throws Exception
    {
        BACnetAddress address = new BACnetAddress(0, ip, MASK);
        BACnetDataLinkIP link = new BACnetDataLinkIP(PORT, address);
        BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        protocol.start(name, link, name + " Server", instance, 0, false, false, true);
        return protocol;
    }

    @AfterEach
    void stop()
    {
        // Only stacks that got started are stopped, since startStack can throw before the field is
        // set.
        if (stackA != null) stackA.stop();
        if (stackB != null) stackB.stop();
    }

    @Test
    void readsObjectNameAndIdOfTheOtherStack() throws Exception
    {
        stackA = startStack("stackA", new byte[]{127, 0, 0, 1}, 1001);
        stackB = startStack("stackB", new byte[]{127, 0, 0, 5}, 1002);

        // Object type 8 is the device type. The same identifier names B both as the destination
        // and as the object read.
        int deviceB = BACnet.makeObjid(8, 1002);
        // A BACnet/IP MAC is the four IPv4 octets followed by the UDP port, high octet first.
        // 65530 gives 0xFF, 0xFA.
        byte[] macB = {127, 0, 0, 5, (byte) (PORT >> 8), (byte) PORT};
        // B's address is bound by hand, so the reads need no discovery step first.
        stackA.getDevice().getAddressBindingTable().addAddressBinding(
                new BACnetAddressBinding(deviceB, new BACnetAddress(0, macB)), false);

        BACnetClientHelper client = new BACnetClientHelper(stackA);

        // This reads B's own device object, so device and object are both deviceB.
        ASNBuffer id = (ASNBuffer) client.readProperty(deviceB, deviceB, BACnet.PROPID_OBJECT_IDENTIFIER, -1);
        assertEquals(deviceB, id.decodeObjectId(-1));

        ASNBuffer name = (ASNBuffer) client.readProperty(deviceB, deviceB, BACnet.PROPID_OBJECT_NAME, -1);
        assertEquals(stackB.getDevice().getName(), name.decodeCharacterString(-1));
    }
}
