package com.callazo.green.addonsupport.web.menus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The system menu of the web UI as add-ons fill it: entries anchored before or after each other
 * all end up in the sorted menu.
 */
class MenuSpecSorterTest
{
    private static List<String> keys(MenuInternal menu)
    {
        List<String> keys = new ArrayList<>();
        for (MenuEntry entry : menu.getMenuEntries())
            keys.add(entry.getKey());
        return keys;
    }

    @Test
    void entriesPlacedAfterEachOtherStayInTheMenu()
    {
        MenuInternal menu = MenuFactory.createSystemMenu();
        // a and b each anchored after the other form a loop with no valid order; both must still
        // appear, in the order they were added.
        menu.addMenuEntry(MenuEntryFactory.newEntry("a").create()).after("b");
        menu.addMenuEntry(MenuEntryFactory.newEntry("b").create()).after("a");
        assertEquals(List.of("a", "b"), keys(menu));
    }

    @Test
    void entryBeforeAnAnchorLoopIsPlacedBeforeItsAnchor()
    {
        MenuInternal menu = MenuFactory.createSystemMenu();
        menu.addMenuEntry(MenuEntryFactory.newEntry("a").create()).after("b");
        menu.addMenuEntry(MenuEntryFactory.newEntry("b").create()).after("a");
        // c is still placed before its anchor a, even though a is part of a loop.
        menu.addMenuEntry(MenuEntryFactory.newEntry("c").create()).before("a");
        assertEquals(List.of("c", "a", "b"), keys(menu));
    }
}
