/*
 * Creates empty collections that have no default group.
 */
package com.callazo.green.builder.common.arrangement;

public class ItemCollectionFactory<T extends ArrangeableItem> {

    public ItemCollection<T> create() {
        return new ItemCollection<T>();
    }
}
