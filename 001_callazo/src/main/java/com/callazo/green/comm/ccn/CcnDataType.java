package com.callazo.green.comm.ccn;

/**
 * The data type of a CCN point as two bytes from its parameter definition: the type code (80 and
 * up, e.g. 88 for an analog value) and a format byte. The format byte is read here as the number
 * of decimal digits in its low four bits and the magnitude (number of integer digits) in its high
 * four bits.
 */
public class CcnDataType
{
    private final byte type;
    private final byte format;

    public CcnDataType(byte type, byte format)
    {
        this.type = type;
        this.format = format;
    }

    public byte getType()
    {
        return type;
    }

    public byte getFormat()
    {
        return format;
    }

    /** Returns the number of decimal digits. */
    public int getPrecision()
    {
        return format & 0x0F;
    }

    /** Returns the number of integer digits. */
    public int getMagnitude()
    {
        return (format >> 4) & 0x0F;
    }

    /**
     * Returns the number of bytes a value of this type takes in a table block: 1 for discrete
     * (types 80 to 82), 4 for float (88, 89, 96, 97), 2 otherwise.
     */
    public int getSize()
    {
        switch (type)
        {
            case 80:
            case 81:
            case 82:
                return 1;
            case 88:
            case 89:
            case 96:
            case 97:
                return 4;
            default:
                return 2;
        }
    }

    @Override
    public String toString()
    {
        return "CcnDataType[" + type + "," + format + "]";
    }
}
