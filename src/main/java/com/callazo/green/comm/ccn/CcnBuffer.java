package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

/**
 * A byte buffer holding the data of one CCN message or table block, with read and write cursors.
 * Multi-byte values are big-endian.
 */
public class CcnBuffer extends Buffer
{
    /** Size of a buffer made with the no-argument constructor. */
    public static final int DEFAULT_SIZE = 512;

    public CcnBuffer()
    {
        super(DEFAULT_SIZE);
    }

    public CcnBuffer(int size)
    {
        super(size);
    }

    public CcnBuffer(byte[] data)
    {
        super(data);
    }

    public void encodeByte(byte b) throws CommException
    {
        writeByte(b);
    }

    public void encodeBytes(byte[] bytes) throws CommException
    {
        writeBytes(bytes);
    }

    /** Writes a 16-bit value, high byte first. */
    public void encodeShort(int value) throws CommException
    {
        // Only the low 16 bits are kept: 0x12345 is written as 0x23, 0x45.
        writeBytesFromLong(value & 0xFFFF, 2, Endian.Big);
    }

    public int decodeByte() throws CommException
    {
        // The mask gives 0 to 255, so a byte 0xFF reads as 255, not -1.
        return readByte() & 0xFF;
    }

    /** Reads a 16-bit unsigned value, high byte first. */
    public int decodeShort() throws CommException
    {
        // The result is always 0 to 65535.
        return (int) readUnsBytesIntoLong(2, Endian.Big);
    }
}
