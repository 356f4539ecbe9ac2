/*
 * Collects groups and entries as MenuSpec objects in the order they are added. Each call to
 * getMenuEntries hands them to a new MenuSpecSorter, which returns the entries in display order.
 * The returned MenuLocator lets callers set a spec's group and position after adding it.
 */
package com.callazo.green.addonsupport.web.menus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MenuImpl implements MenuInternal {
    private final MenuSpec.Group defaultGroup;
    private final List<MenuSpec> specs = new ArrayList<>();

    public MenuImpl() {
        // Without a default group, the sorter puts specs whose parent group it cannot find into
        // its own root group.
        this.defaultGroup = null;
    }

    public MenuImpl(String defaultGroupName) {
        // Parent "" makes this group's path equal its bare name, so a spec with inGroup(name)
        // finds it.
        this.defaultGroup = (MenuSpec.Group) new MenuSpec.Group(defaultGroupName).inGroup("");
        specs.add(defaultGroup);
    }

    @NotNull
    public MenuLocator addMenuGroup(@NotNull String groupName) {
        MenuSpec spec = new MenuSpec.Group(groupName);
        specs.add(spec);
        return spec;
    }

    @NotNull
    public MenuLocator addMenuEntry(@NotNull MenuEntry entry) {
        MenuSpec spec = new MenuSpec.Entry(entry);
        specs.add(spec);
        return spec;
    }

    @NotNull
    public List<MenuEntry> getMenuEntries() {
        MenuSpecSorter sorter = new MenuSpecSorter(specs, defaultGroup);
        return sorter.getSortedEntries();
    }
}
