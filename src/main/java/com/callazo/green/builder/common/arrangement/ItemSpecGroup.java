/*
 * Spec for a named group that can hold other specs. The sorter files each child into the first,
 * middle or last list by its anchor. It then emits the lists in that order, each sorted by name,
 * and recurses into nested groups.
 */
package com.callazo.green.builder.common.arrangement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class ItemSpecGroup extends AbstractItemSpec {

    private String groupName;

    /**
     * Filled only by the sorter. Specs anchored before or after a sibling are reached through that
     * sibling's lists instead, unless a cycle also sends them to the middle.
     */
    private List<AbstractItemSpec> firstList = new ArrayList<AbstractItemSpec>();
    private List<AbstractItemSpec> middleList = new ArrayList<AbstractItemSpec>();
    private List<AbstractItemSpec> lastList = new ArrayList<AbstractItemSpec>();

    public ItemSpecGroup(@NotNull String groupName) {
        this.groupName = groupName;
    }

    @NotNull
    public String getGroupName() {
        return groupName;
    }

    @NotNull
    public String getName() {
        return getGroupName();
    }

    public boolean isGroup() {
        return true;
    }

    public void addFirstSpec(AbstractItemSpec spec) {
        firstList.add(spec);
    }

    public List<AbstractItemSpec> getFirstList() {
        return firstList;
    }

    public void addMiddleSpec(AbstractItemSpec spec) {
        middleList.add(spec);
    }

    public List<AbstractItemSpec> getMiddleList() {
        return middleList;
    }

    public void addLastSpec(AbstractItemSpec spec) {
        lastList.add(spec);
    }

    public List<AbstractItemSpec> getLastList() {
        return lastList;
    }

}
