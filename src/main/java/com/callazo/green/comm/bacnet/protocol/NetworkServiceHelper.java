package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;

import java.util.List;

public enum NetworkServiceHelper {

    NETWORK_SERVICE_HELPER;

    /**
     * Sends out the unicast packets for BACnet network layer messages using the destination address of the unicast
     * message.
     * @param netLayer
     * @param packet
     * @param payload
     * @param destAddress
     * @param destDLNetwork
     * @throws CommException
     */
    public void sendUnicastPacket(final BACnetNetLayer netLayer, final BACnetPacket packet, final byte[] payload,
                                  final BACnetAddress destAddress, final int destDLNetwork) throws CommException {
        packet.setDestinationAddress(destAddress);
        constructAndSendPacket(netLayer, packet, payload, destDLNetwork);
    }

    /**
     * Sends out the local broadcast packet for BACnet network layer messages.
      * @param netLayer
     * @param packet
     * @param payload
     * @param destNetwork
     * @param destDLNetwork
     * @throws CommException
     */
    public void sendLocalBroadcastPacket(final BACnetNetLayer netLayer, final BACnetPacket packet, final byte[] payload,
                                         final int destNetwork, final int destDLNetwork) throws CommException {
        packet.setDestinationAddress(new BACnetAddress(destNetwork, null));
        constructAndSendPacket(netLayer, packet, payload, destDLNetwork);
    }

    /**
     * sends out the local broadcast for BACnet network layer messages.
     * @param netLayer
     * @param packet   - A copy of this packet containing the full message is sent over the datalink.
     * @param networkNumber - The destination address of the broadcast network layer message.
     * @throws CommException
     */
    public void sendLocalBroadcastPacket(final BACnetNetLayer netLayer, final BACnetPacket packet,
                                         final int networkNumber) throws CommException {
        // Works on a copy so the caller's packet is left unchanged.
        final BACnetPacket newPacket = netLayer.clonePacketAndCopyBuffer(packet);
        // Packet type 2 marks a network layer message, as in constructAndSendPacket.
        newPacket.setPacketType(2);
        newPacket.setDestinationAddress(new BACnetAddress(networkNumber, null));
        newPacket.setDLDestinationAddress(new BACnetAddress(networkNumber, null));
        // Source address is cleared on the copy before it is handed to the net layer.
        newPacket.setSourceAddress(null);

        netLayer.processOutgoingMessage(newPacket);
    }

    /**
     * This method constructs and sends the message on to the datalink.
     * @param netLayer
     * @param packet
     * @param payload
     * @param destDLNetwork
     * @throws CommException
     */
    private void constructAndSendPacket(final BACnetNetLayer netLayer, final BACnetPacket packet,
                                        final byte[] payload, final int destDLNetwork) throws CommException {
        // Sets the data link destination before the payload is written; the network destination is
        // set by the caller.
        packet.setDLDestinationAddress(new BACnetAddress(destDLNetwork, null));

        // Resets write pointers so the payload replaces any bytes already written to the packet.
        packet.resetWritePointers();

        for (final byte payloadByte : payload) {
            packet.writeByte(payloadByte);
        }
        // Send the message with no reply expected flag
        packet.setDataExpectingReply(false);

        // Change the packet type to Network Layer.
        packet.setPacketType(2);

        netLayer.processOutgoingMessage(packet);
    }

    /**
     * Utility method to update the status of the Routers for a given reachable packet and write their network
     * numbers into the packet.
     * @param packet
     */
    public static void updateRouterReachability(final BACnetPacket packet, final NetworkReachability reachabilityState,
                                                final BACnetProtocol protocol) throws CommException {
        final Address myAddress = packet.getSourceAddress();
        // The source interface number is used to look up the data link the packet came in on.
        final BACnetDataLink sourceDataLink = protocol.getDataLinkManager().getDataLinkByNetworkNumber(packet.getSourceInterface());

        final List<BACnetRouterAddress> matchedRoutes = protocol.getDataLinkManager().findMatchingRoutesForAddress(sourceDataLink,
                (BACnetAddress)myAddress);

        for (final BACnetRouterAddress route : matchedRoutes) {
            // Each matched route adds two bytes, high then low; network 0x0102 adds 0x01, 0x02.
            // Bytes go after whatever the packet already holds.
            packet.writeByte((byte)(route.getNetworkNumber() >> 8));
            packet.writeByte((byte)(route.getNetworkNumber()));
            // Every matched route gets the same reachability state.
            route.setStatus(reachabilityState);
        }
    }

    /**
     * Updates the reachability and the status of the router for the given network number.
     * @param network
     * @param reachabilityState
     * @return
     */
    public static boolean updateReachability(final int network, final NetworkReachability reachabilityState,
                                             final BACnetProtocol protocol) {
        boolean rt = false;
        // Returns false and changes nothing when no router is known for the network.
        final BACnetRouterAddress expectedRoute = protocol.getDataLinkManager().findRouterAddressForNetwork(network);
        if (expectedRoute != null) {
            expectedRoute.setStatus(reachabilityState);
            rt = true;
        }
        return rt;
    }
}
