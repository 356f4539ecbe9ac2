/*
 * Builds palettes from ItemCollectionFactory, adds ControlPaletteItems whose key is also used as
 * their name, anchors each one through the ItemLocator that addItem returns, and reads the order
 * back from getArrangedItems. Both tests set up the loop "a after b, b after a", which has no
 * consistent order, and pin down what the arrangement does with it.
 */
package com.callazo.green.builder.common.arrangement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlPaletteItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The control palette's arrangement as add-on controls place themselves: controls anchored
 * before or after each other all end up in the arranged palette.
 */
class ItemCollectionTest
{
    private static ItemLocator add(ItemCollection<ControlPaletteItem> palette, String key)
    {
        return palette.addItem(new ControlPaletteItem(key, key, Object.class));
    }

    private static List<String> keys(ItemCollection<ControlPaletteItem> palette)
    {
        List<String> keys = new ArrayList<>();
        for (ControlPaletteItem item : palette.getArrangedItems())
            keys.add(item.getKey());
        return keys;
    }

    @Test
    void controlsPlacedAfterEachOtherStayOnThePalette()
    {
        ItemCollection<ControlPaletteItem> palette = new ItemCollectionFactory<ControlPaletteItem>().create();
        // Each anchor is set right after its item is added, so ext:b does not exist yet when ext:a
        // is anchored to it.
        add(palette, "ext:a").after("ext:b");
        add(palette, "ext:b").after("ext:a");
        assertEquals(List.of("ext:a", "ext:b"), keys(palette));
    }

    @Test
    void controlBeforeAnAnchorLoopIsPlacedBeforeItsAnchor()
    {
        ItemCollection<ControlPaletteItem> palette = new ItemCollectionFactory<ControlPaletteItem>().create();
        add(palette, "ext:a").after("ext:b");
        add(palette, "ext:b").after("ext:a");
        // ext:c is anchored before a member of the loop, and the expected list puts it ahead of
        // both loop members.
        add(palette, "ext:c").before("ext:a");
        assertEquals(List.of("ext:c", "ext:a", "ext:b"), keys(palette));
    }
}
