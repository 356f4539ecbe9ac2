/*
 * Holds the placement state for one item or group: its parent group, an anchor kind and an
 * optional anchor key. These are set through fluent locator calls that each return this, so the
 * last placement call wins. The sorter later matches specs by name path and anchor path, and fills
 * the before and after lists with specs anchored to this one.
 */
package com.callazo.green.builder.common.arrangement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractItemSpec implements ItemLocator {

    /**
     * Defaults to "root", which the sorter looks up as a path. If no spec has that path, the spec
     * falls into the collection's default group.
     */
    @NotNull
    private String parentGroup = "root";
    @NotNull
    private ItemPlacement anchor = ItemPlacement.none;
    private String anchorKey;
    private List<AbstractItemSpec> beforeList = new ArrayList<AbstractItemSpec>();
    private List<AbstractItemSpec> afterList = new ArrayList<AbstractItemSpec>();

    @NotNull
    public abstract String getName();

    public abstract boolean isGroup();

    public String getNamePath() {
        return toPath(getParentGroup(), getName());
    }

    /**
     * An empty group gives the bare name, so top-level specs have path "x". Otherwise ("root",
     * "x") gives "root/x".
     */
    private String toPath(String group, String name) {
        return group.isEmpty() ? name : (group + "/" + name);
    }

    @Override
    @NotNull
    public AbstractItemSpec inGroup(@NotNull String group) {
        this.parentGroup = group;
        return this;
    }

    @Override
    @NotNull
    public AbstractItemSpec first() {
        this.anchor = ItemPlacement.first;
        return this;
    }

    @Override
    @NotNull
    public AbstractItemSpec last() {
        this.anchor = ItemPlacement.last;
        return this;
    }

    @Override
    @NotNull
    public AbstractItemSpec before(@NotNull String key) {
        this.anchor = ItemPlacement.before;
        this.anchorKey = key;
        return this;
    }

    @Override
    @NotNull
    public AbstractItemSpec after(@NotNull String key) {
        this.anchor = ItemPlacement.after;
        this.anchorKey = key;
        return this;
    }

    @NotNull
    public String getParentGroup() {
        return parentGroup;
    }

    @NotNull
    public ItemPlacement getAnchor() {
        return anchor;
    }

    @Nullable
    public String getAnchorKey() {
        return anchorKey;
    }

    /**
     * The anchor key is resolved inside this spec's own parent group, so before and after only
     * match a sibling at the same level.
     */
    @Nullable
    public String getAnchorPath() {
        return getAnchorKey() == null ? null : toPath(getParentGroup(), getAnchorKey());
    }

    public String toString() {
        return getNamePath();
    }

    /**
     * Called by the sorter. The getters below return these live lists, not copies.
     */
    public void addBeforeSpec(AbstractItemSpec spec) {
        beforeList.add(spec);
    }

    public List<AbstractItemSpec> getBeforeList() {
        return beforeList;
    }

    public void addAfterSpec(AbstractItemSpec spec) {
        afterList.add(spec);
    }

    public List<AbstractItemSpec> getAfterList() {
        return afterList;
    }

}
