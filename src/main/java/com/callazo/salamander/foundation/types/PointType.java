package com.callazo.salamander.foundation.types;

/**
 * The type of a point in a point list: analog/binary inputs, outputs and values, loops and
 * schedules. toString gives the stored short name.
 */
public enum PointType {
    AI,
    AO,
    BI,
    BO,
    AV,
    BV,
    LP,
    SH;

    /**
     * @param value a stored point type name, in any case
     * @return the matching type, or null when the value is empty or unknown
     */
    public static PointType getValueFromString(String value) {
        if (value == null)
            return null;
        // The value is trimmed and compared ignoring case, so " ai " gives AI. An empty value
        // matches no name and gives null.
        String trimmed = value.trim();
        for (PointType type : values()) {
            if (type.name().equalsIgnoreCase(trimmed))
                return type;
        }
        return null;
    }
}
