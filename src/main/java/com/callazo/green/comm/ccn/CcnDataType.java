package com.callazo.green.comm.ccn;

/**
 * The data type of a CCN point: the type code (80 and up, e.g. 88 for an analog value), a format
 * byte, the number of bytes a value takes in a table block, and the number of integer digits
 * (magnitude) and decimal digits (precision) it is shown with.
 * <p>
 * How size, magnitude and precision are packed in a device's parameter definition is not in the
 * source tree, so they are given separately; a type made from the two bytes alone has them all 0
 * (unknown).
 */
public class CcnDataType
{
    /**
     * Signed Java byte: a code of 128 or more reads back negative, so compare it as type & 0xFF.
     */
    private final byte type;
    private final byte format;
    private final int size;
    private final int magnitude;
    private final int precision;

    public CcnDataType(byte type, byte format)
    {
        // Zero means unknown here, not a value of zero bytes or digits.
        this(type, format, 0, 0, 0);
    }

    public CcnDataType(byte type, byte format, int size, int magnitude, int precision)
    {
        this.type = type;
        this.format = format;
        this.size = size;
        this.magnitude = magnitude;
        this.precision = precision;
    }

    public byte getType()
    {
        return type;
    }

    public byte getFormat()
    {
        return format;
    }

    /** Returns the number of decimal digits (0 if unknown). */
    public int getPrecision()
    {
        return precision;
    }

    /** Returns the number of integer digits (0 if unknown). */
    public int getMagnitude()
    {
        return magnitude;
    }

    /** Returns the number of bytes of a value in a table block (0 if unknown). */
    public int getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // Shows the signed bytes, e.g. a type byte of 0x90 prints as -112.
        return "CcnDataType[" + type + "," + format + "]";
    }
}
