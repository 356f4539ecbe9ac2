/*
 * Special trend record kinds with fixed codes 0 to 8. getByValue looks a code up by array index,
 * which works only while each code equals its constant's declaration position.
 */
package com.callazo.green.trendframework;

public enum SpecialTrendRecordType
{
    HISTORIAN_DISABLE(0),
    HISTORIAN_ENABLE(1),
    DATATYPE_CHANGE(2),
    MANUAL_START(3),
    MANUAL_END(4),
    GATEWAY_DOWN(5),
    DEAD(6),
    UNKNOWN_VALUE(7),
    COMMUNICATIONS_DOWN(8);

    private final int value;

    SpecialTrendRecordType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static SpecialTrendRecordType getByValue(int value)
    {
        // Returns null for any code outside 0 to 8 instead of throwing.
        return value < 0 || value >= SpecialTrendRecordType.values().length ? null : SpecialTrendRecordType.values()[value];
    }
}
