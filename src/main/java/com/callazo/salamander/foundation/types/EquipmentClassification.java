/*
 * Pairs each equipment classification with a display label and a fixed integer code, both set once
 * by the constructor and read back through the two getters.
 */
package com.callazo.salamander.foundation.types;

public enum EquipmentClassification
{
    NONE      ("None specified", -1),
    NORMAL    ("Normal"        ,  0),
    ZN        ("ZN"            ,  2),
    MODELED   ("Modeled"       , 11),
    CCN       ("CCN"           , 12),
    OPEN_NON_PIC("Open (non-PIC)", 157),
    PSM       ("PSM"           , 180),
    OPT       ("OPT"           , 190),
    ZONE_CONTROLLER_2("Zone Controller 2", 197);

    private final String displayName;
    private final int value;

    EquipmentClassification(final String displayName, final int value)
    {
        this.displayName = displayName;
        this.value = value;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Returns the assigned code, not the ordinal; for example, MODELED returns 11 although its
     * ordinal is 3.
     */
    public int getValue()
    {
        return this.value;
    }
}
