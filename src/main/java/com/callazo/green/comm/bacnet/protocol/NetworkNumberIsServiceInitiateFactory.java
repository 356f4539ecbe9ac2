package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * This class provides static factory methods to create the service initiate instances.
 */
class NetworkNumberIsServiceInitiateFactory {

    /**
     * Uses the default initial delay of five seconds.
     */
    public static NetworkNumberIsServiceInitiate createNetworkNumberIsServiceInitiate(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        return new NetworkNumberIsServiceInitiate(netLayer, protocol);
    }

    /**
     * Creates an initiator that uses the given initial delay.
     */
    public static NetworkNumberIsServiceInitiate createNetworkNumberIsServiceInitiate(final BACnetNetLayer netLayer, final BACnetProtocol protocol, final int delay) {
        // Passing a delay here changes the static delay shared by all initiators.
        return new NetworkNumberIsServiceInitiate(netLayer, protocol, delay);
    }
}
