/*
 * Checks that a hot spot returned by copy can be moved without changing the original's
 * coordinates.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A copied hot spot keeps coordinates of its own.
 */
class HotSpotControlBaseTest
{
    @Test
    void movingCopyLeavesOriginalCoords()
    {
        HotSpotControlBase original = new HotSpotControlBase();
        original.setLocation(new Location(40, 30));
        HotSpotControlBase copy = (HotSpotControlBase) original.copy();

        copy.setLocation(new Location(5, 7));

        // getCoords lists the second Location value, the first, then each plus 50: (40, 30) gives
        // 30, 40, 80, 90.
        assertEquals(List.of(30, 40, 80, 90), original.getCoords());
        assertEquals(List.of(7, 5, 57, 55), copy.getCoords());
    }
}
