package com.callazo.green.common.foundation.pmt;

/**
 * The point types (regions) of the N2 protocol, with the number stored in the protocol mapping
 * data; SELECT (-1) is a point not configured yet.
 */
public enum N2PointType
{
    /**
     * Numbers 1 to 7 are the stored values; SELECT's -1 marks no choice.
     */
    SELECT(-1, "Select"),
    AI(1, "AI"),
    BI(2, "BI"),
    AO(3, "AO"),
    BO(4, "BO"),
    ADF(5, "ADF"),
    ADI(6, "ADI"),
    BD(7, "BD");

    private final int value;
    private final String displayName;

    N2PointType(int value, String displayName)
    {
        this.value = value;
        this.displayName = displayName;
    }

    public int value()
    {
        return value;
    }

    /**
     * @return the point type of the stored number, or null
     */
    public static N2PointType getType(int value)
    {
        // An unknown number gives null rather than SELECT; only -1 gives SELECT.
        for (N2PointType type : values())
            if (type.value == value)
                return type;
        return null;
    }

    /**
     * @return the N2 point type a BACnet object of the type is mapped to by default: inputs and
     *         outputs to the like N2 region, analog values to ADF, binary values to BD and
     *         multi-state objects to ADI; SELECT for other types
     */
    public static N2PointType getN2PointType(String bacnetType)
    {
        // Null or unrecognised types map to OTHER and so give SELECT.
        switch (BacnetObjectKind.of(bacnetType))
        {
            case ANALOG_INPUT: return AI;
            case ANALOG_OUTPUT: return AO;
            case ANALOG_VALUE: return ADF;
            case BINARY_INPUT: return BI;
            case BINARY_OUTPUT: return BO;
            case BINARY_VALUE: return BD;
            case MULTI_STATE: return ADI;
            default: return SELECT;
        }
    }

    public String toString()
    {
        return displayName;
    }
}
