package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * Implemented by whatever carries BVLC messages on the wire; the function code is passed
 * separately so a sender need not parse the packet to log it or special-case it.
 */
public interface BACnetBVLCSender
{
    /**
     * Send a BVLC message using the specified protocol.
     * @param packet the UDP datagram to send
     * @param bvlcFunction the BVLC function code useful for logging purposes and some protocols that may
     * special case packets based on the bvlcFunction
     */
    void sendDataLinkMessage(final BACnetPacket packet, final byte bvlcFunction);
}
