package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;

/**
 * Used mainly to send NPDU messages which are things like
 * who-is-router.  There is no "service", just an npdu.
 */

public class BACnetNpduContainer extends BACnetContainer {
    /**
     * Holds only a destination and a broadcast flag, since an NPDU message carries no application
     * service.
     */
    private final BACnetAddress destinationAddress;
    private final boolean isBroadcast;

    public BACnetNpduContainer(BACnetAddress destinationAddress, boolean isBroadcast) {
        this.destinationAddress = destinationAddress;
        this.isBroadcast = isBroadcast;
    }

    public BACnetAddress getDestinationAddress() {
        return destinationAddress;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }
}
