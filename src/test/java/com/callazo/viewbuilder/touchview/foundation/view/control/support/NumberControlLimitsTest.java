/*
 * Checks that the copy constructor of NumberControlLimits gives an object equal to the source when
 * both custom limits are null.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Copies of number control limits.
 */
class NumberControlLimitsTest
{
    @Test
    void copyKeepsUnsetCustomLimits()
    {
        NumberControlLimits limits = new NumberControlLimits();
        limits.setCustomMax(null);
        limits.setCustomMin(null);

        assertEquals(limits, new NumberControlLimits(limits));
    }
}
