package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.DataLinkIPv6;
import com.callazo.green.comm.connection.IPv6Connection;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.commbase.api.CJCommUtility;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Job 17: two BACnet/IPv6 connections of this project on this machine, each on a free UDP port;
 * A reads the object-name of B's device object with ReadProperty, the B/IPv6 links resolving
 * each other's virtual MAC addresses on the way. A link bound to ::1 re-initializes on the local
 * host's interface address at its first send (DataLinkIPv6.send) and drops the packet when there is
 * none, so both use the first IPv6 address of an interface that is up; the test is skipped on a
 * machine without one.
 */
class IPv6ReadPropertyTest
{
    /**
     * Binds port 0 so the system picks a port, then closes the socket; nothing holds the port
     * until connect binds it.
     */
    private static int freePort(InetAddress address) throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0)))
        {
            return socket.getLocalPort();
        }
    }

    private static IPv6Connection connect(String address, String zone, int instance, int port) throws Exception
    {
        IPv6Connection connection = new IPv6Connection(new IPv6Connection.IPv6ConnectionParameters(
                address, "", instance, port, 0, 0, 64, zone, 0, false));
        // The device has to be set before connect().
        connection.setDevice(new BACnetTestDeviceSpec(instance, "ipv6-" + instance, 24, new AddressBindingTable(0, null)));
        connection.connect();
        return connection;
    }

    @Test
    void readsObjectNameOfTheOtherStackOverIPv6() throws Exception
    {
        InetAddress address = null;
        String zone = null;
        // Only the first interface that is up, not loopback and has an IPv6 address is used; its
        // name becomes the zone.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            if (address == null && ni.isUp() && !ni.isLoopback())
            {
                address = DataLinkIPv6.findFirstNonLoopbackIPv6Address(ni);
                zone = ni.getName();
            }
        }
        assumeTrue(address != null, "no network interface with an IPv6 address");
        // getHostAddress appends "%zone" to scoped addresses; it is cut off here because the zone
        // is passed separately.
        String text = address.getHostAddress().replaceAll("%.*", "");

        // B's port is chosen before either connection exists, so it can go into B's MAC below.
        int portB = freePort(address);
        IPv6Connection a = connect(text, zone, 61, freePort(address));
        try
        {
            IPv6Connection b = connect(text, zone, 62, portB);
            try
            {
                int deviceB = BACnet.makeObjid(8, 62);
                // B's virtual MAC is its IPv6 address followed by the port. A is given B's device
                // binding, but the links still resolve each other's virtual MAC.
                byte[] macB = CJCommUtility.addPortToIPv6Address(address.getAddress(), portB);
                a.getProtocol().getDevice().getAddressBindingTable().addAddressBinding(
                        new BACnetAddressBinding(deviceB, new BACnetAddress(0, macB)), false);

                ASNBuffer name = (ASNBuffer) a.getHelper().readProperty(deviceB, deviceB, BACnet.PROPID_OBJECT_NAME, -1);
                assertEquals(b.getProtocol().getDevice().getName(), name.decodeCharacterString(-1));
            }
            finally
            {
                // B is disconnected before A, and A even when B's connect failed.
                b.disconnect();
            }
        }
        finally
        {
            a.disconnect();
        }
    }
}
