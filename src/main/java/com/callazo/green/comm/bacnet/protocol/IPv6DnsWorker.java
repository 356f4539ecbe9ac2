/*
 * Resolves the IPv6 target of one broadcast distribution entry and sends the packet to it on the
 * IPv6 datalink. A named entry is looked up by DNS, and its first IPv6 result is stored into the
 * entry. An unnamed entry uses its stored address and port unless that is the default address or
 * this datalink's own address. Unlike the IPv4 worker, no mask is applied, so the packet goes
 * straight to the entry's address.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Worker class for ipv6 - resolves a BDT entry and sends the packet to it
 */
class IPv6DnsWorker implements Runnable {
    private static final int IPV6_ADDR_LENGTH = 16;
    private static final int PORT_LENGTH = 2;

    private BACnetDataLinkIPv6 dataLink;
    private BroadcastDistributionEntry bdtEntry;
    private Packet packet;

    IPv6DnsWorker(BACnetDataLinkIPv6 dataLink, BroadcastDistributionEntry bdtEntry, Packet packet) {
        this.dataLink = dataLink;
        this.bdtEntry = bdtEntry;
        this.packet = packet;
    }

    @Override
    public void run() {
        Optional<Address> optionalAddress = Optional.empty();
        if (!bdtEntry.getName().isEmpty()) {
            try {
                InetAddress[] resolvedAddresses = InetAddress.getAllByName(bdtEntry.getName());
                for (InetAddress resolvedAddress : resolvedAddresses) {
                    if (resolvedAddress instanceof Inet6Address) {
                        byte[] addr = resolvedAddress.getAddress();
                        bdtEntry.setAddress(addr);
                        // The 18-byte destination is the 16 address bytes followed by the port,
                        // high byte first, at offsets 16 and 17.
                        byte[] addrAndPort = new byte[IPV6_ADDR_LENGTH + PORT_LENGTH];
                        System.arraycopy(addr,0,addrAndPort,0,addr.length);
                        addrAndPort[16] = (byte) (bdtEntry.getPort() >>> 8);
                        addrAndPort[17] = (byte) bdtEntry.getPort();
                        optionalAddress = Optional.of(new Address(addrAndPort, null));
                        break;
                    }
                }
            } catch (UnknownHostException e) { //setting up bad address to send
                // A failed lookup resets the entry to the default address and sends nothing; a
                // name with only IPv4 results also sends nothing.
                bdtEntry.setAddress(BACnetDataLinkIPv6.DEFAULT_IPV6_BDT_ADDRESS);
            }
        } else {
            if (!Arrays.equals(bdtEntry.getAddress(), BACnetDataLinkIPv6.DEFAULT_IPV6_BDT_ADDRESS) && ! bdtEntry.isMacComponentEqual(dataLink.getAddress().getMacAddress())) // skip my address
                 optionalAddress = Optional.of(new Address(bdtEntry.getAddressAndPort(),null));
        }

        if(optionalAddress.isPresent()) {
            packet.setDestinationAddress(optionalAddress.get());
            packet.setDLDestinationAddress(optionalAddress.get());
            dataLink.send(packet);
        }
    }
}
