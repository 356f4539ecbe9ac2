package com.callazo.green.toolscommon.utility.foundation;

/**
 * Reads and writes a flag stored as text: "1" (or "true") is a set bit, anything else a clear one.
 */
public class BooleanBit
{
    private BooleanBit()
    {
    }

    public static int toBit(String value)
    {
        if (value == null)
            return 0;
        String trimmed = value.trim();
        // " TRUE " gives 1. "yes", "2" and "" give 0.
        return trimmed.equals("1") || trimmed.equalsIgnoreCase("true") ? 1 : 0;
    }

    public static boolean toBoolean(String value)
    {
        return toBit(value) == 1;
    }

    public static String toText(boolean set)
    {
        // Always written as "1" or "0", which toBit reads back.
        return set ? "1" : "0";
    }
}
