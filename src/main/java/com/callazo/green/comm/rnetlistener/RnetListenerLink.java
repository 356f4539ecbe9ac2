package com.callazo.green.comm.rnetlistener;

import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.commbase.Packet;

import gnu.io.SerialPort;

/**
 * The DataLink implementation for a serial connection with an Rnet network.
 */
public class RnetListenerLink extends RnetDataLink
{
    public static final String TEST_ENV = "unittest";


    /**
     * Only hands the port to the superclass; everything this link receives is dropped by the
     * overrides below.
     */
    public RnetListenerLink(SerialPort serialPort)
    {
        super(serialPort);
    }

    @Override
    protected void processRnetPacket(RnetPacket rnetPacket)
    {
        // just discard it
    }

    @Override
    protected boolean isMyPacketType(RnetPacket rnetPacket)
    {
        return false;  // never receive anything we can handle
    }

    /**
     * Returning null is the rule here: no bytes from the port ever become a Packet.
     */
    protected Packet createPacket(byte[] bytes, int len)
    {
        // no packets are created, the data is discarded
        return null;
    }
}
