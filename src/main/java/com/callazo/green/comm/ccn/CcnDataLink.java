package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

/**
 * A data link a {@link CcnProtocol} sends its messages over (implemented by data links derived
 * from BaseDataLink). A packet's data is one CCN message (command byte and its arguments, or a
 * reply); its destination address is the data-link address of the station bound to the element
 * number the message is for.
 */
public interface CcnDataLink
{
    void init() throws CommException;

    /**
     * The name is used by the implementation to identify the link.
     */
    void start(String name);

    void close();

    /**
     * Returns nothing, so a failed send is not reported to the caller.
     */
    void send(Packet p);

    /** Takes the next received packet, or null if none arrives within timeout milliseconds. */
    Packet checkQueue(int timeout);

    /**
     * The local data-link address: for CCN/IP the bound IP address and port.
     */
    Address getAddress();
}
