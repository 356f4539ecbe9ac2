/*
 * Describes one menu item or group and where it goes: the parent group it belongs to, and an
 * anchor that pins it first, last, or before or after a sibling key. The fluent setters return the
 * same object, and a later anchor call replaces an earlier one. Specs are identified by a
 * slash-joined name path. The sorter fills the before, after, first, middle and last lists, then
 * walks them to build the order.
 */
package com.callazo.green.addonsupport.web.menus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MenuSpec implements MenuLocator {
    enum Anchor {first, last, before, after, none}

    /**
     * A spec never moved with inGroup resolves its parent only if some group has the name path
     * "addonGroup".
     */
    @NotNull
    private String parentGroup = "addonGroup";
    @NotNull
    private Anchor anchor = Anchor.none;
    /**
     * Set only by before or after; first() and last() leave any earlier value in place.
     */
    private String anchorKey;

    @NotNull
    public abstract String getName();

    public abstract boolean isGroup();

    public String getNamePath() {
        return toPath(getParentGroup(), getName());
    }

    private String toPath(String group, String name) {
        // An empty group yields the bare name: parent "file" with name "save" gives "file/save",
        // while parent "" gives "save".
        return group.isEmpty() ? name : group + "/" + name;
    }

    @NotNull
    public MenuSpec inGroup(@NotNull String group) {
        parentGroup = group;
        return this;
    }

    @NotNull
    public MenuSpec first() {
        anchor = Anchor.first;
        return this;
    }

    @NotNull
    public MenuSpec last() {
        anchor = Anchor.last;
        return this;
    }

    @NotNull
    public MenuSpec before(@NotNull String key) {
        anchor = Anchor.before;
        anchorKey = key;
        return this;
    }

    @NotNull
    public MenuSpec after(@NotNull String key) {
        anchor = Anchor.after;
        anchorKey = key;
        return this;
    }

    @NotNull
    public String getParentGroup() {
        return parentGroup;
    }

    @NotNull
    public Anchor getAnchor() {
        return anchor;
    }

    @Nullable
    public String getAnchorKey() {
        return anchorKey;
    }

    @Nullable
    public String getAnchorPath() {
        // The key is resolved against this spec's own parent group, so before("open") on a spec in
        // "file" points at "file/open"; only siblings can be anchors.
        return getAnchorKey() == null ? null : toPath(getParentGroup(), getAnchorKey());
    }

    @Override
    public String toString() {
        return getNamePath();
    }

    /**
     * Specs anchored before or after this one; the sorter emits them directly around it.
     */
    private List<MenuSpec> beforeList = new ArrayList<>();
    private List<MenuSpec> afterList = new ArrayList<>();

    public void addBeforeSpec(MenuSpec spec) {
        beforeList.add(spec);
    }

    public List<MenuSpec> getBeforeList() {
        return beforeList;
    }

    public void addAfterSpec(MenuSpec spec) {
        afterList.add(spec);
    }

    public List<MenuSpec> getAfterList() {
        return afterList;
    }

    public static class Group extends MenuSpec {
        private String groupName;

        public Group(@NotNull String groupName) {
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

        @Override
        public boolean isGroup() {
            return true;
        }

        /**
         * Children of this group, split by anchor; each list is sorted by name and walked in
         * first, middle, last order.
         */
        private List<MenuSpec> firstList = new ArrayList<>();
        private List<MenuSpec> middleList = new ArrayList<>();
        private List<MenuSpec> lastList = new ArrayList<>();

        public void addFirstSpec(MenuSpec spec) {
            firstList.add(spec);
        }

        public List<MenuSpec> getFirstList() {
            return firstList;
        }

        public void addMiddleSpec(MenuSpec spec) {
            middleList.add(spec);
        }

        public List<MenuSpec> getMiddleList() {
            return middleList;
        }

        public void addLastSpec(MenuSpec spec) {
            lastList.add(spec);
        }

        public List<MenuSpec> getLastList() {
            return lastList;
        }
    }

    public static class Entry extends MenuSpec {
        private MenuEntry menuEntry;

        public Entry(@NotNull MenuEntry menuEntry) {
            this.menuEntry = menuEntry;
        }

        @NotNull
        public MenuEntry getMenuEntry() {
            return menuEntry;
        }

        public
        @NotNull
        String getName() {
            // An entry's name is its entry key, so two entries with the same key in one group
            // share a name path.
            return getMenuEntry().getKey();
        }

        @Override
        public boolean isGroup() {
            return false;
        }
    }
}
