package com.callazo.green.addonsupport.access.trend;

/**
 * The BACnet status flags a trend sample can carry.
 */
public enum TrendStatusFlag {
    /**
     * The four BACnet status flags, in the standard's bit order, so ordinals run 0 to 3.
     */
    ALARM,
    FAULT,
    OVERRIDDEN,
    OUT_OF_SERVICE
}
