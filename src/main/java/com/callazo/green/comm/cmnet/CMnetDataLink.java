package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

/**
 * The data link under a CMnet stack: over IP (CMnetDataLinkIP), over a serial port
 * (CMnetDataLinkSerial) or scripted for tests (CMnetDataLinkTest). The methods are those of the
 * common data link base that the CMnet net layer and protocol use.
 */
public interface CMnetDataLink
{
    /** Opens the medium and prepares the link. */
    void init() throws CommException;

    /** Starts receiving; name names the receiving thread. */
    void start(String name);

    /** Stops receiving and closes the medium. */
    void close();

    /** Returns true while the link is running. */
    boolean isAlive();

    /**
     * Waits up to timeout milliseconds for a received packet.
     * @return the packet, or null if none arrived in time
     */
    Packet checkQueue(int timeout);

    /** Sends a packet to its data link destination address. */
    void send(CMnetPacket p);

    /** Returns this station's own address on the link. */
    Address getAddress();
}
