/*
 * Builds DelayedStartupIAmServiceInitiate objects through two static overloads, one taking only
 * the protocol and one also passing a delay to that class's constructor.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Factory for IAmServiceInitiate.
 *
 */
class IAmServiceInitiateFactory
{
    public static DelayedStartupIAmServiceInitiate createIAmServiceInitiate(BACnetProtocol protocol) {
        return new DelayedStartupIAmServiceInitiate(protocol);
    }

    public static DelayedStartupIAmServiceInitiate createIAmServiceInitiate(BACnetProtocol protocol, int delay) {
        return new DelayedStartupIAmServiceInitiate(protocol, delay);
    }
}
