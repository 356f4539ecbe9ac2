/*
 * Checks MostRecentlyUsedList with a capacity of 3. addPath puts a path at the front, moves a path
 * that is already listed to the front, and drops the oldest path beyond capacity; the listener is
 * told once for each call.
 */
package com.callazo.green.common.foundation;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MostRecentlyUsedListTest {
    @Test
    void reusedPathMovesToFrontAndOldestFallsOff() {
        MostRecentlyUsedList list = new MostRecentlyUsedList(3);
        int[] changes = new int[1];
        // Counts change notifications; the one-element array lets the lambda update a local value.
        list.addListener(() -> changes[0]++, false);

        list.addPath("a");
        list.addPath("b");
        list.addPath("c");
        list.addPath("a");
        // Trace: a gives [a], b gives [b,a], c gives [c,b,a], a again gives [a,c,b], and d gives
        // [d,a,c] with b dropped.
        list.addPath("d");

        assertEquals(List.of("d", "a", "c"), list.getPaths());
        // Five notifications, one for each addPath, including the one that reused a.
        assertEquals(5, changes[0]);
    }
}
