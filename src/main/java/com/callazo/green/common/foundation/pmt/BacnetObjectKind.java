package com.callazo.green.common.foundation.pmt;

import java.util.Locale;

/**
 * The kind of a BACnet object type as written in the protocol mapping tables, by its name
 * ("analog-input", "analog input") or its short form ("ai"), in any case.
 */
enum BacnetObjectKind
{
    ANALOG_INPUT, ANALOG_OUTPUT, ANALOG_VALUE, BINARY_INPUT, BINARY_OUTPUT, BINARY_VALUE, MULTI_STATE, OTHER;

    static BacnetObjectKind of(String bacnetType)
    {
        if (bacnetType == null)
            return OTHER;
        // Case, blanks, underscores and hyphens are dropped first, so "Analog_Input" and "analog
        // input" both become "analoginput". Locale.ROOT keeps this independent of the default
        // locale.
        String type = bacnetType.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]", "");
        if (type.equals("ai") || type.startsWith("analoginput"))
            return ANALOG_INPUT;
        if (type.equals("ao") || type.startsWith("analogoutput"))
            return ANALOG_OUTPUT;
        if (type.equals("av") || type.startsWith("analogvalue"))
            return ANALOG_VALUE;
        if (type.equals("bi") || type.startsWith("binaryinput"))
            return BINARY_INPUT;
        if (type.equals("bo") || type.startsWith("binaryoutput"))
            return BINARY_OUTPUT;
        if (type.equals("bv") || type.startsWith("binaryvalue"))
            return BINARY_VALUE;
        // Any type starting with "ms" counts as multi-state. The two-letter forms above must match
        // exactly.
        if (type.startsWith("ms") || type.startsWith("multistate"))
            return MULTI_STATE;
        return OTHER;
    }
}
