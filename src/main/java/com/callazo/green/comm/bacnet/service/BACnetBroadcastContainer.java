package com.callazo.green.comm.bacnet.service;

/**
 * A generic request to broadcast on a network: the network number and, in the buffer, the
 * request to send.
 */
public class BACnetBroadcastContainer extends BACnetContainer
{
    /**
     * The network number the request is broadcast on; fixed once the container is made.
     */
    private final int network;

    public BACnetBroadcastContainer(int network)
    {
        this.network = network;
    }

    public int getNetwork()
    {
        return network;
    }
}
