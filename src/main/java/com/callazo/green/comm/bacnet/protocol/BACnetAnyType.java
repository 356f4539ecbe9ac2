package com.callazo.green.comm.bacnet.protocol;

/**
 * A BACnet value of any application datatype, kept as text with its datatype (a
 * BACnet.DATATYPE_* value). ASNBuffer.decodeAny makes one and encodeAny writes it back; the text
 * forms are those of ASNBuffer.encodeAnyFromString. A null value reads "NULL".
 */
public class BACnetAnyType
{
    private String value;
    private int datatype;

    /**
     * A NULL value.
     */
    public BACnetAnyType()
    {
        this("NULL", BACnet.DATATYPE_NULL);
    }

    /**
     * @param value the value as text
     * @param datatype its BACnet application datatype
     */
    public BACnetAnyType(String value, int datatype)
    {
        this.value = value;
        this.datatype = datatype;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * @return the value as text, "" when there is none
     */
    public String getValueString()
    {
        return value == null ? "" : value;
    }

    public int getDatatype()
    {
        return datatype;
    }

    public byte getDatatypeAsByte()
    {
        // The cast keeps only the low eight bits, so this matches getDatatype only for codes 0 to
        // 255.
        return (byte) datatype;
    }

    public void setDatatype(int datatype)
    {
        this.datatype = datatype;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BACnetAnyType)) return false;
        BACnetAnyType that = (BACnetAnyType) o;
        // Two values are equal only when the datatype and the exact text match, so "1" and "1.0"
        // of the same datatype are not equal.
        return datatype == that.datatype && (value == null ? that.value == null : value.equals(that.value));
    }

    public int hashCode()
    {
        // This uses the same two fields as equals, so equal values always share a hash.
        return 31 * datatype + (value == null ? 0 : value.hashCode());
    }

    public String toString()
    {
        return datatype + ":" + value;
    }
}
