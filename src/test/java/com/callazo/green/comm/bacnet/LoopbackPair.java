package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;

/**
 * Two BACnet/IP stacks of this project on loopback, as in TwoStackReadPropertyTest: both on the
 * stack's test port 65530, each on its own /30 so their broadcast sockets do not collide. Each
 * test class passes its own /30 block so classes run at the same time do not share addresses.
 */
public class LoopbackPair implements AutoCloseable
{
    /**
     * Every stack shares this port, so stacks are kept apart only by their addresses.
     */
    public static final int PORT = 65530;
    static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};

    final BACnetProtocol a;
    final BACnetProtocol b;
    final byte[] ipA;
    final byte[] ipB;
    final int deviceA;
    final int deviceB;

    /** Starts stack A on 127.0.block.1 (device 100+block) and B, a simulated device, on 127.0.block.5 (device 200+block); A knows B's address. */
    LoopbackPair(int block) throws Exception
    {
        // block must be 0 to 255. The byte cast keeps the octet: 136 becomes (byte) -120, which is
        // still 0x88.
        ipA = new byte[]{127, 0, (byte) block, 1};
        ipB = new byte[]{127, 0, (byte) block, 5};
        // Instances 100+block and 200+block keep devices of different blocks distinct.
        deviceA = BACnet.makeObjid(8, 100 + block);
        deviceB = BACnet.makeObjid(8, 200 + block);
        a = start("stackA", ipA, 100 + block);
        // If B fails to start, A is stopped so its socket is not left bound. b is assigned only
        // afterwards so it can stay final.
        BACnetProtocol started = null;
        try
        {
            started = startSimulated("stackB", ipB, 200 + block);
        }
        finally
        {
            if (started == null) a.stop();
        }
        b = started;
        // Only A is given a binding; B has none for A.
        bind(a, deviceB, ipB);
    }

    static BACnetProtocol start(String name, byte[] ip, int instance) throws Exception
    {
        return start(name, ip, instance, MASK);
    }

    static BACnetProtocol start(String name, byte[] ip, int instance, byte[] mask) throws Exception
    {
        BACnetDataLinkIP link = new BACnetDataLinkIP(PORT, new BACnetAddress(0, ip, mask));
        BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        protocol.start(name, link, name + " Server", instance, 0, false, false, true);
        return protocol;
    }

    /** Starts a stack serving the simulated device of BACnetTestDeviceSpec, which answers more services. */
    public static BACnetProtocol startSimulated(String name, byte[] ip, int instance) throws Exception
    {
        return startSimulated(name, ip, instance, MASK);
    }

    static BACnetProtocol startSimulated(String name, byte[] ip, int instance, byte[] mask) throws Exception
    {
        BACnetDataLinkIP link = new BACnetDataLinkIP(PORT, new BACnetAddress(0, ip, mask));
        BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        BACnetTestDeviceSpec device = new BACnetTestDeviceSpec(instance, name, 24, new AddressBindingTable(0, null));
        protocol.start(device, name, link, name + " Server", instance, 0, false);
        return protocol;
    }

    static byte[] mac(byte[] ip)
    {
        // The port goes in big-endian: 65530 gives 0xFF, 0xFA.
        return new byte[]{ip[0], ip[1], ip[2], ip[3], (byte) (PORT >> 8), (byte) PORT};
    }

    public static void bind(BACnetProtocol from, int device, byte[] ip)
    {
        from.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(device, new BACnetAddress(0, mac(ip))), false);
    }

    BACnetClientHelper clientA()
    {
        return new BACnetClientHelper(a);
    }

    @Override
    public void close()
    {
        a.stop();
        b.stop();
    }
}
