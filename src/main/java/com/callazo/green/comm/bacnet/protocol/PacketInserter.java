/*
 * Static helpers with no shared state. createIAMRouter builds a router announcement packet in
 * memory from a network number and a MAC address. simulateIAMRouter and insertPacket hand a packet
 * straight to BACnetNetLayer.processIncomingMessage, so the layer handles it as it would handle
 * incoming traffic.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

/**
 * Helpers that build packets and feed them into a BACnetNetLayer as if they had been received.
 */
public class PacketInserter {

    /**
     * Sets the source address to network 0 with the given MAC, and writes the network number into
     * the data as two big-endian bytes.
     */
    public static BACnetPacket createIAMRouter(int network, byte[] mac) throws CommException {
            BACnetPacket p = new BACnetPacket();
            p.writeHeaderByte((byte) 1);
            p.setSourceAddress((new BACnetAddress (0, mac)));
            p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);  //write the net
            // Only bit 0x80 is set in this header byte.
            byte control = 0; control |= 0x80;
            p.writeHeaderByte(control);
            p.writeHeaderByte((byte) 1);
            return p;
    }

    /**
     * Errors from building or processing the packet are rethrown as the same CommException, with
     * extra context added.
     */
    public static void simulateIAMRouter(BACnetNetLayer netLayer, int network, byte[] mac) throws CommException {
        try {
            BACnetPacket p = createIAMRouter(network, mac);
            p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);  //write the net
            netLayer.processIncomingMessage(p);
        }
        catch (CommException c) {
            c.addInfo("Could not create IAMROUTER message. ");
            throw c;
        }
    }

    /**
     * Builds a packet for network 222 with MAC {1} and prints its data bytes, without involving
     * any net layer.
     */
    public static void main(String [] args) {
        //a quick and easy test of createIAM
        byte[] mac = new byte[1];
        mac[0] = 1;
        int network = 222;
        try {
            BACnetPacket p = PacketInserter.createIAMRouter(network, mac);
            System.out.println("Resulting packet = " + BACnetDebug.tsByteArray(p.getBuffer().getData(), -1));
        }
        catch (CommException c) {
            System.out.println("Could not create IAMROUTER message. " + c.getMessage());
        }
    }

    /**
     * Wraps the entire array as the packet, and tags the source so that the layer sees where it
     * came from.
     */
    public static void insertPacket(byte[] packetData, BACnetNetLayer layer, BACnetAddress sourceAddress) throws CommException
    {
        BACnetPacket bacnetPacket = new BACnetPacket(packetData, packetData.length);


        bacnetPacket.setSourceAddress(sourceAddress);


        layer.processIncomingMessage(bacnetPacket);

    }

}
