/*
 * Maps each supported BACnet object type to a short code and a numeric identifier, and resolves
 * either form back to a constant. Both lookups scan values() linearly and fall back to UNKNOWN
 * instead of throwing. String lookup first rewrites a few alternate codes through a static alias
 * table.
 */
package com.callazo.green.commbase.api;

import java.util.HashMap;
import java.util.Map;

public enum BACnetObjectType
{
    ANALOG_INPUT("AI", 0),
    ANALOG_OUTPUT("AO", 1),
    ANALOG_VALUE("AV", 2),
    BINARY_INPUT("BI", 3),
    BINARY_OUTPUT("BO", 4),
    BINARY_VALUE("BV", 5),
    AVERAGE("AVG", 18),
    CALENDAR( "CAL", 6),
    COMMAND( "CMD", 7),
    DEVICE( "DEV", 8),
    EVENT_ENROLLMENT("EE", 9),
    FILE("FILE", 10),
    GROUP("GRP", 11),
    LOOP("LOOP", 12),
    MULTISTATE_INPUT("MSI", 13),
    MULTISTATE_OUTPUT("MSO", 14),
    MULTISTATE_VALUE("MSV", 19),
    NOTIFICATION_CLASS ("NC", 15),
    PROGRAM("PRG", 16),
    SCHEDULE("SCH", 17),
    TRENDLOG("TRN", 20),
    LIFE_SAFETY_POINT("LSP", 21),
    LIFE_SAFETY_ZONE("LSZ", 22),
    ACCUMULATOR("ACC", 23),
    PULSE_CONVERTER("PUL", 24),

    TEST_AND_BALANCE("BTB", 768),
    TEST_AND_BALANCE_PD("BTB_PD", 769),
    TEST_AND_BALANCE_BYP("BYPASS_PD", 770),

    COLLECTOR("COLLECTOR", 771),
    PROVIDER("PROVIDER", 772),

    /**
     * UNKNOWN carries -1, so get(-1) and every unmatched lookup both return it.
     */
    UNKNOWN("UKN", -1);
    
    private final String typeAsString;
    private final int typeAsNumber;

    BACnetObjectType(String typeAsString, int typeAsNumber)
    {
        this.typeAsString = typeAsString;
        this.typeAsNumber = typeAsNumber;
    }

    public String getTypeAsString()
    {
        return typeAsString;
    }

    public int getTypeAsNumber()
    {
        return typeAsNumber;
    }

    public static BACnetObjectType get(int type)
    {
        for (BACnetObjectType baCnetObjectType : values())
            if (baCnetObjectType.typeAsNumber == type)
                return baCnetObjectType;
        return UNKNOWN;
    }

    public static BACnetObjectType get(String type)
    {
        // Matching is exact and case-sensitive after aliasing: get("MV") becomes "MSV" and returns
        // MULTISTATE_VALUE, while get("mv") returns UNKNOWN. A null argument also ends in UNKNOWN,
        // since HashMap accepts a null key.
        type = convert(type);
        for (BACnetObjectType baCnetObjectType : values())
            if (baCnetObjectType.typeAsString.equals(type))
                return baCnetObjectType;
        return UNKNOWN;
    }

    /**
     * Enum statics are initialized after the constants, so this table is still null while the
     * constructor runs and must not be used there.
     */
    private static Map<String, String> aliases = new HashMap<String, String>();
    static {
        aliases.put("MI", "MSI");
        aliases.put("MO", "MSO");
        aliases.put("MV", "MSV");
        aliases.put("BAI", "AI");
        aliases.put("BAO", "AO");
        aliases.put("BAV", "AV");
        aliases.put("BBI", "BI");
        aliases.put("BBO", "BO");
        aliases.put("BBV", "BV");
    }

    private static String convert(String value)
    {
        String alias = aliases.get(value);
        if (alias == null)
            return value;
        else
            return alias;
    }
}
