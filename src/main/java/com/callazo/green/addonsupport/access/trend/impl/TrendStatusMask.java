package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.trend.TrendStatusFlag;

import java.util.Set;

/**
 * Maps the bits of the trend status mask to their trend status flags.
 */
public enum TrendStatusMask
{
    ALARM(0x1, TrendStatusFlag.ALARM),
    FAULT(0x2, TrendStatusFlag.FAULT),
    OVERRIDDEN(0x4, TrendStatusFlag.OVERRIDDEN),
    OUT_OF_SERVICE(0x8, TrendStatusFlag.OUT_OF_SERVICE);

    private final int maskBit;
    private final TrendStatusFlag flag;

    TrendStatusMask(int maskBit, TrendStatusFlag flag)
    {
        this.maskBit = maskBit;
        this.flag = flag;
    }

    /**
     * Checks whether this mask's bit is set. If so, adds the appropriate flag to the set.
     *
     * @param statusFlags     the incoming status flags
     * @param flags   the set to add to. If this mask's bit is set, its flag is added to this set.
     */
    public void testAndAddFlag(int statusFlags, Set<TrendStatusFlag> flags)
    {
        // Any overlap with this constant's bit adds the flag; the set is only ever added to, never
        // cleared.
        if ((statusFlags & this.maskBit) != 0)
            flags.add(this.flag);
    }

    public static int clearFlag(int statusFlags, TrendStatusMask flagToClear) {
        // Returns a copy of the mask with just this constant's bit cleared, e.g. 0xF minus FAULT
        // gives 0xD; the other bits are kept.
        return (statusFlags & ~flagToClear.maskBit);
    }
}
