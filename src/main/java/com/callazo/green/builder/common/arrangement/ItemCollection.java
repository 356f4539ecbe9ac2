/*
 * Gathers items and groups as specs in insertion order, then hands them to a sorter that produces
 * the arranged item list.
 */
package com.callazo.green.builder.common.arrangement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ItemCollection<T extends ArrangeableItem> {

    private final ItemSpecGroup defaultGroup;

    private final List<AbstractItemSpec> specs = new ArrayList<AbstractItemSpec>();

    public ItemCollection() {
        this.defaultGroup = null;
    }

    /**
     * The default group sits at the top level, so its path is just its name. Specs whose parent
     * group path matches no group land in it.
     */
    public ItemCollection(String defaultGroupName) {
        this.defaultGroup = (ItemSpecGroup) new ItemSpecGroup(defaultGroupName).inGroup("");
        specs.add(defaultGroup);
    }

    @NotNull
    public ItemLocator addGroup(@NotNull String groupName) {
        AbstractItemSpec spec = new ItemSpecGroup(groupName);
        specs.add(spec);
        return spec;
    }

    @NotNull
    public ItemLocator addItem(@NotNull T item) {
        AbstractItemSpec spec = new ItemSpec<T>(item);
        specs.add(spec);
        return spec;
    }

    /**
     * Builds a sorter over the current specs on each call.
     */
    @NotNull
    public List<T> getArrangedItems() {
        ItemSpecSorter sorter = new ItemSpecSorter<T>(specs, defaultGroup);
        return sorter.getSortedEntries();
    }

}
