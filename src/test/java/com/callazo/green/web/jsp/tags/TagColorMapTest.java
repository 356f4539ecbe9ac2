package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.util.ColorMapItem;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The items of a colour map's mapinfo: an entry whose "~addr" name is cut short is left out and the
 * other entries are still read.
 */
class TagColorMapTest
{
    @Test
    void shortAddrEntryIsLeftOut()
    {
        TagColorMap tag = new TagColorMap() {
            public String getTheimg() { return "zone.jpg"; }
        };
        // The first entry's "~addr" name is cut short. Entries are separated by ";" and fields by
        // ",".
        tag.setMapinfo("zone~addr(1),p1,3;temp,p2,5");
        // A preemptive timeout ends the test if reading a cut-short entry does not return.
        ColorMapItem[] items = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> tag.getColorMapItems());
        assertEquals(2, items.length);
        // The entry that was left out keeps its slot as null, so the indexes still match the
        // entries.
        assertNull(items[0]);
        assertEquals("temp", items[1].getPrimitiveName());
    }
}
