/*
 * Picks the IPv4 target of one broadcast distribution entry and sends the packet there on the IP
 * datalink. A named entry is looked up by DNS, and its first IPv4 result is stored back into the
 * entry. An unnamed entry uses its stored address unless that is the default address or matches
 * this datalink's own address. The packet goes to the entry's directed broadcast: the address ORed
 * with the inverted mask, plus the entry's port.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Worker class for ipv4 - resolves a BDT entry and sends the packet to its broadcast address
 */
class IPv4DnsWorker implements Runnable {
    private static final int IPV4_ADDR_LENGTH = 4;
    private static final int PORT_LENGTH = 2;

    private BACnetDataLinkIP dataLink;
    private BroadcastDistributionEntry bdtEntry;
    private Packet packet;

    IPv4DnsWorker(BACnetDataLinkIP dataLink, BroadcastDistributionEntry bdtEntry, Packet packet) {
        this.dataLink = dataLink;
        this.bdtEntry = bdtEntry;
        this.packet = packet;
    }

    @Override
    public void run() {
        Optional<byte[]> optionalIpAddress = Optional.empty();
        if (!bdtEntry.getName().isEmpty()) {
            try {
                InetAddress[] resolvedAddresses = InetAddress.getAllByName(bdtEntry.getName());
                for (InetAddress resolvedAddress : resolvedAddresses) {
                    if (resolvedAddress instanceof Inet4Address) {
                        bdtEntry.setAddress(resolvedAddress.getAddress());
                        optionalIpAddress = Optional.of(resolvedAddress.getAddress());
                        break;
                    }
                }
            } catch (UnknownHostException e) { //setting up bad address to send
                // On lookup failure the entry is reset to the default address and nothing is sent
                // this run; a name with no IPv4 result also sends nothing.
                bdtEntry.setAddress(BACnetDataLinkIP.DEFAULT_IPV4_BDT_ADDRESS);
            }
        } else {
            if (!Arrays.equals(bdtEntry.getAddress(),BACnetDataLinkIP.DEFAULT_IPV4_BDT_ADDRESS) && ! bdtEntry.isMacComponentEqual(dataLink.getAddress().getMacAddress())) // skip my address
            {
                optionalIpAddress = Optional.of(bdtEntry.getAddress());
            }
        }

        if (optionalIpAddress.isPresent()) {
            byte[] addrAndPort = new byte[IPV4_ADDR_LENGTH + PORT_LENGTH];
            System.arraycopy(optionalIpAddress.get(), 0, addrAndPort, 0, IPV4_ADDR_LENGTH);
            // The port goes high byte first, so 47808 becomes 0xBA, 0xC0.
            addrAndPort[4] = (byte) (bdtEntry.getPort() >>> 8);
            addrAndPort[5] = (byte) bdtEntry.getPort();
            byte[] mask = bdtEntry.getMask();
            for (int addrByte = 0; addrByte < IPV4_ADDR_LENGTH; addrByte++) {
                addrAndPort[addrByte] |= ~mask[addrByte];
            }
            Address destAddr = new Address(addrAndPort, null);
            // Both the datalink and network destinations get the same computed address.
            packet.setDLDestinationAddress(destAddr);
            packet.setDestinationAddress(destAddr);
            dataLink.send(packet);
        }
    }
}
