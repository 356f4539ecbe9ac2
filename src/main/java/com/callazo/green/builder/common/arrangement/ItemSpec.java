/*
 * Leaf spec wrapping one item. Its name, and so its path, comes from the item's key, and it never
 * counts as a group.
 */
package com.callazo.green.builder.common.arrangement;

import org.jetbrains.annotations.NotNull;

class ItemSpec<T extends ArrangeableItem> extends AbstractItemSpec {
    private T item;

    public ItemSpec(@NotNull T item) {
        this.item = item;
    }

    @NotNull
    public T getItem() {
        return item;
    }

    @NotNull
    public String getName() {
        return getItem().getKey();
    }

    public boolean isGroup() {
        return false;
    }

}
