/*
 * Creates an IAmRouterServiceInitiate through its two-argument constructor, which leaves the
 * shared route limit and initial delay untouched.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Factory for IAmRouterServiceInitiate.
 *
 */
class IAmRouterServiceInitiateFactory
{
    public static IAmRouterServiceInitiate createIAmRouterServiceInitiate(BACnetNetLayer netLayer, BACnetProtocol protocol) {
        return new IAmRouterServiceInitiate(netLayer, protocol);
    }

}
