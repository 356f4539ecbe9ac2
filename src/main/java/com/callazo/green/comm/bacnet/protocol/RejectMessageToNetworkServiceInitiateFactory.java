package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Creates a RejectMessageToNetworkServiceInitiate instance.
 */

class RejectMessageToNetworkServiceInitiateFactory {

    /**
     * Creates a new RejectMessageToNetworkServiceInitiate.
     *
     * @param netLayer used to send packet.
     * @return a RejectMessageToNetworkServiceInitiate instance.
     */
    public static RejectMessageToNetworkServiceInitiate createRejectMessageToNetworkServiceInitiate(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        // Each call builds a new initiator bound to the given network layer and protocol.
        return new RejectMessageToNetworkServiceInitiate(netLayer, protocol);
    }
}
