package com.callazo.green.web.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The items of a bag, as the web trees keep their nodes: an item found by the value of an indexed
 * attribute after the value changed, and an item put again under its parent by another name.
 */
class ItemTest
{
    @Test
    void itemIsFoundOnlyByTheNewValueOfAnIndexedAttribute()
    {
        Bag bag = new Bag();
        // The index exists before the item gets the attribute.
        bag.createIndexOn("parentid");
        Item item = bag.create();
        bag.getContents().put("a", item);
        item.setAttribute("parentid", "1");
        // Changing the value must drop the item from the old value's index entry.
        item.setAttribute("parentid", "2");
        assertNull(bag.getByIndex("parentid", "1"));
        assertArrayEquals(new Item[] {item}, bag.getByIndex("parentid", "2"));
    }

    @Test
    void itemPutAgainUnderItsParentByAnotherNameIsListedOnce()
    {
        Bag bag = new Bag();
        Item parent = bag.getContents();
        Item item = bag.create();
        parent.put("a", item);
        // Putting the item under a second name moves it, so the old name is gone.
        parent.put("b", item);
        assertEquals(1, parent.getChildren().size());
        assertFalse(parent.has("a"));
        assertSame(item, parent.get("b"));
    }
}
