package com.callazo.green.comm.bacnet.protocol;

/**
 * A network number and the router through which it is reached (from I-Could-Be-Router-To-Network
 * and Reject-Message-To-Network messages).
 */
public class BACnetRouterAddressBinding
{
    private final int network;
    private final BACnetRouterAddress address;

    public BACnetRouterAddressBinding(int network, BACnetRouterAddress address)
    {
        this.network = network;
        this.address = address;
    }

    public int getNetwork()
    {
        return network;
    }

    public BACnetRouterAddress getAddress()
    {
        return address;
    }

    public String toString()
    {
        // Java string concatenation prints a null address as "null", so this never throws.
        return "network " + network + " via " + address;
    }
}
