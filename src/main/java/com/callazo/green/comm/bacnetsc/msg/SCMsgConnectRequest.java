package com.callazo.green.comm.bacnetsc.msg;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.datalink.BVLCException;
import com.callazo.green.comm.bacnetsc.datalink.SCConstants;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Connect-Request message, with a fixed payload of 26 bytes laid out as listed below.
 */
public class SCMsgConnectRequest extends SCMsgBase {
    private static final int LENGTH = 26;

    /*
        bytes indexed from 0x00
        First 6 bytes store the VMAC.
        next 16 bytes store the UUID.
        next 2 bytes store the Max-BVLC-Length.
        next 2 bytes store the Max-NPDU-length.
     */

    private static final UUID UNKNOWN_UUID = new UUID(0, 0);

    public MACAddress vmac;
    public UUID uuid;
    private short maxBVLClength;
    private short maxNPDUlength;


    public SCMsgConnectRequest()
    {}

    /**
     * Create an SCMsgConnectRequest object from the given parameters.
     *
     * @param vmac the connect VMAC
     * @param uuid a UUID of form created by UUID.randomUUID() method
     * @param maxBVLClength the maximum BVLC message size in bytes
     * @param maxNPDUlength the maximum NPDU message size in bytes
     */
    public SCMsgConnectRequest(MACAddress vmac,
                               UUID uuid,
                               short maxBVLClength,
                               short maxNPDUlength)
    {
        this.vmac = vmac;
        this.uuid = uuid;
        this.maxBVLClength = maxBVLClength;
        this.maxNPDUlength = maxNPDUlength;
    }

    public boolean isActive() {
        // Compares by reference, so only the instance from forUnknownDevice is treated as
        // inactive; an equal UUID that was decoded is still active.
        return uuid != UNKNOWN_UUID;
    }

    public static SCMsgConnectRequest forUnknownDevice() {
        // A placeholder request with the null VMAC, an all-zero UUID and the default lengths of
        // 5705 and 1497.
        return new SCMsgConnectRequest(SCConstants.NULL_MAC, UNKNOWN_UUID,
                (short)5705, (short)1497);
    }

    public int getMaxBVLCLength() {
        // The field is a signed short, so 0xFFFF reads as 65535 rather than -1.
        return Short.toUnsignedInt(maxBVLClength);
    }

    public int getMaxNPDULength() {
        return Short.toUnsignedInt(maxNPDUlength);
    }

    @Override
    public ByteBuffer encode() {
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
        // The VMAC must supply 6 bytes for the 26-byte buffer.
        buffer.put(vmac.getBytes());
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.putShort(maxBVLClength);
        buffer.putShort(maxNPDUlength);
        return buffer;
    }

    @Override
    protected void decode(ByteBuffer buf) throws BVLCException {
        final int remaining = buf.remaining();
        // Any other length is a data error, so a payload with missing bytes never reaches the
        // reads below.
        if (remaining != LENGTH)
            throw new BVLCException("connect request payload length must be " + LENGTH);

        byte[] bytes = new byte[6];
        buf.get(bytes);
        vmac = MACAddressFactory.createVMACAddress(bytes);
        long high = buf.getLong();
        long low = buf.getLong();
        uuid = new UUID(high, low);
        maxBVLClength = buf.getShort();
        maxNPDUlength = buf.getShort();
    }

    @Override
    public String toString() {
        return "SCMsgConnectRequest{" +
                "uuid=" + uuid +
                ", vmac=" + SCUtil.macToString(vmac) +
                ", maxBVLClength=" + getMaxBVLCLength() +
                ", maxNPDUlength=" + getMaxNPDULength() +
                '}';
    }
}
