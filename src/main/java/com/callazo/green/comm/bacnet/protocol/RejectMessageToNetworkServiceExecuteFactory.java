package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Creates a RejectMessageToNetworkServiceExecute instance.
 */

class RejectMessageToNetworkServiceExecuteFactory {

    /**
     * Creates a new RejectMessageToNetworkServiceExecute.
     *
     * @return a RejectMessageToNetworkServiceExecute instance.
     */
    public static RejectMessageToNetworkServiceExecute createRejectMessageToNetworkServiceExecute(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        // Each call builds a new executor bound to the given network layer and protocol.
        return new RejectMessageToNetworkServiceExecute(netLayer, protocol);
    }
}
