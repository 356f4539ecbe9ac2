package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * This class provides static factory methods to create the service execute instances.
 */
class NetworkNumberIsServiceExecuteFactory {

    /**
     * Each call builds a new execute instance bound to the given network layer and protocol.
     */
    public static NetworkNumberIsServiceExecute createNetworkNumberIsServiceExecute(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        return new NetworkNumberIsServiceExecute(netLayer, protocol);
    }
}
