/*
 * Encodes and decodes the six-byte Advertisement payload. In order, the payload holds one byte of
 * hub connection status, one byte for the accept-connections flag, then the maximum BVLC length
 * and the maximum NPDU length. Each length takes two bytes in ByteBuffer's default big-endian
 * order. Decoding accepts exactly six bytes. A longer payload raises BVLCException and a shorter
 * one raises BufferUnderflowException; SCMsgBase.decodeMessage maps these to error codes 150 and
 * 147.
 */
package com.callazo.green.comm.bacnetsc.msg;

import com.callazo.green.comm.bacnetsc.datalink.BVLCException;
import com.callazo.green.comm.bacnetsc.datalink.HubConnectionStatus;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SCMsgAdvertisement extends SCMsgBase {
    private static final int LENGTH = 6;

    public HubConnectionStatus hubConnectionStatus;
    public boolean acceptConnections;
    /**
     * Both lengths are unsigned 16-bit values held in a signed short, so lengths above 32767 are
     * stored as negative numbers.
     */
    public short maxBVLClength;
    public short maxNPDUlength;

    public SCMsgAdvertisement()
    {}


    /**
     * Create an SCMsgAdvertisement object from the given parameters.
     *
     * @param hubConnectionStatus the node's hub connection status
     * @param acceptConnections whether the node accepts direct connections
     * @param maxBVLClength the maximum BVLC message size in bytes
     * @param maxNPDUlength the maximum NPDU message size in bytes
     */
    public SCMsgAdvertisement(HubConnectionStatus hubConnectionStatus,
                              boolean acceptConnections,
                              short maxBVLClength,
                              short maxNPDUlength)
    {
        this.hubConnectionStatus = hubConnectionStatus;
        this.acceptConnections = acceptConnections;
        this.maxBVLClength = maxBVLClength;
        this.maxNPDUlength = maxNPDUlength;
    }


    @Override
    public ByteBuffer encode() {
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
        // hubConnectionStatus must be set before encoding, because its value is read here.
        buffer.put(hubConnectionStatus.getValue());
        buffer.put((byte) (acceptConnections ? 1 : 0));
        buffer.putShort(maxBVLClength);
        buffer.putShort(maxNPDUlength);
        return buffer;
    }

    @Override
    protected void decode(ByteBuffer buf) throws BVLCException {
        final int remaining = buf.remaining();
        if (remaining > LENGTH)
            throw new BVLCException("connect request payload length must be " + LENGTH);
        else if (remaining < LENGTH)
            throw new BufferUnderflowException();

        hubConnectionStatus = HubConnectionStatus.get(buf.get());
        // Any nonzero byte counts as true, while encode() only ever writes 1 or 0.
        acceptConnections = buf.get() != 0;
        maxBVLClength = buf.getShort();
        maxNPDUlength = buf.getShort();
    }


    @Override
    public String toString() {
        return "SCMsgAdvertisement{" +
                "hubConnectionStatus=" + hubConnectionStatus +
                ", acceptConnections=" + acceptConnections +
                ", maxBVLClength=" + (maxBVLClength & 0xFFFF) +
                ", maxNPDUlength=" + (maxNPDUlength & 0xFFFF) +
                '}';
    }
}
