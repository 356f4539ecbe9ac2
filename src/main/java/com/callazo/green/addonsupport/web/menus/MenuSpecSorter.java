/*
 * Turns a flat list of MenuSpecs into the ordered list of menu entries. The constructor indexes
 * specs by name path under an added root group whose path is empty. getSortedEntries then attaches
 * each spec either to its parent group's first, middle or last list or to an anchor sibling's
 * before or after list. It then walks depth-first from the root: specs in each list are sorted by
 * name, and each spec's before list comes ahead of it and its after list behind it.
 */
package com.callazo.green.addonsupport.web.menus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuSpecSorter {
    /**
     * Name and parent are both "", so the path is "" and top-level specs with parent "" resolve to
     * this group.
     */
    private MenuSpec.Group mainGroup = (MenuSpec.Group) new MenuSpec.Group("").inGroup("");
    private Map<String, MenuSpec> specMap = new LinkedHashMap<>();
    private MenuSpec.Group defaultGroup;

    public MenuSpecSorter(List<MenuSpec> specs, MenuSpec.Group defGroup) {
        specMap.put(mainGroup.getNamePath(), mainGroup);
        // A later spec with the same name path replaces the earlier one but keeps the earlier
        // insertion position.
        for (MenuSpec spec : specs)
            specMap.put(spec.getNamePath(), spec);
        // Specs whose parent cannot be found go to defGroup, or to the root when none is given.
        defaultGroup = defGroup == null ? mainGroup : defGroup;
    }

    public List<MenuEntry> getSortedEntries() {
        organizeIntoGroups(specMap.values());
        List<MenuEntry> results = new ArrayList<>();
        resolveGroup(mainGroup, results);
        // The result is read-only; to change the menu, add specs and sort again.
        return Collections.unmodifiableList(results);
    }

    private void organizeIntoGroups(Collection<MenuSpec> specs) {
        for (MenuSpec spec : specs) {
            if (spec == mainGroup)
                continue;
            // The parent string is looked up as a full name path, so a nested group must be named
            // by its path, e.g. "file/recent".
            MenuSpec groupSpec = specMap.get(spec.getParentGroup());
            if (groupSpec == null || !groupSpec.isGroup()) {
                // unknown parent group: fall back to the default group
                putInGroup(defaultGroup, spec);
            } else {
                MenuSpec.Group group = (MenuSpec.Group) groupSpec;
                putInGroup(group, spec);
            }
        }
    }

    private void putInGroup(MenuSpec.Group group, MenuSpec spec) {
        MenuSpec.Anchor anchor = spec.getAnchor();
        switch (anchor) {
            case first:
                group.addFirstSpec(spec);
                break;
            case last:
                group.addLastSpec(spec);
                break;
            case before:
            case after:
                handleBeforeAfter(group, spec, anchor);
                break;
            default:
                group.addMiddleSpec(spec);
                break;
        }
    }

    private void handleBeforeAfter(MenuSpec.Group group, MenuSpec spec, MenuSpec.Anchor anchor) {
        // If the anchor key names no spec in the same parent group, the spec falls back to its
        // group's middle list.
        MenuSpec anchorSpec = specMap.get(spec.getAnchorPath());
        if (anchorSpec == null) {
            group.addMiddleSpec(spec);
        } else {
            if (anchor == MenuSpec.Anchor.before) {
                anchorSpec.addBeforeSpec(spec);
                // In a cyclic chain such as a before b and b before a, both specs could be reached
                // only through each other. So the spec is also put in the middle list, where the
                // group walk reaches it.
                if (isInCycle(spec, anchorSpec))
                    group.addMiddleSpec(spec);
            } else {
                anchorSpec.addAfterSpec(spec);
                if (isInCycle(spec, anchorSpec))
                    group.addMiddleSpec(spec);
            }
        }
    }

    // follows the chain of anchors starting at anchorSpec to see whether it leads back to spec
    private boolean isInCycle(MenuSpec spec, MenuSpec anchorSpec) {
        // The walk ends when a spec with no anchor, or an unknown one, or an already seen one is
        // reached.
        Set<MenuSpec> seen = new HashSet<>();
        while (anchorSpec != null && seen.add(anchorSpec)) {
            if (spec.getNamePath().equals(anchorSpec.getNamePath()))
                return true;
            anchorSpec = specMap.get(anchorSpec.getAnchorPath());
        }
        return false;
    }

    private void resolve(MenuSpec spec, List<MenuEntry> results) {
        if (spec.isGroup())
            resolveGroup((MenuSpec.Group) spec, results);
        else
            resolveEntry((MenuSpec.Entry) spec, results);
    }

    private void resolveGroup(MenuSpec.Group group, List<MenuEntry> results) {
        // Each list gets its own visited set, so the guard stops repeats only within that list's
        // walk.
        walkSpecTree(group.getFirstList(), results, new HashSet());
        walkSpecTree(group.getMiddleList(), results, new HashSet());
        walkSpecTree(group.getLastList(), results, new HashSet());
    }

    private void resolveEntry(MenuSpec.Entry entry, List<MenuEntry> results) {
        results.add(entry.getMenuEntry());
    }

    private void walkSpecTree(List<MenuSpec> specs, List<MenuEntry> results, Set visitedSet) {
        // Sorts the stored list in place, so the order kept in the spec changes.
        sortByName(specs);
        for (MenuSpec spec : specs) {
            walkSpecTree(spec, results, visitedSet);
        }
    }

    private void walkSpecTree(MenuSpec spec, List<MenuEntry> results, Set visitedSet) {
        // The visited set holds both lists and specs: adding a list keeps it from being walked
        // twice in a cycle, and adding a spec emits it at most once per walk.
        if (spec.getBeforeList() != null && visitedSet.add(spec.getBeforeList()))
            walkSpecTree(spec.getBeforeList(), results, visitedSet);
        if (visitedSet.add(spec))
            resolve(spec, results);
        if (spec.getAfterList() != null && visitedSet.add(spec.getAfterList()))
            walkSpecTree(spec.getAfterList(), results, visitedSet);
    }

    private List<MenuSpec> sortByName(List<MenuSpec> specs) {
        Collections.sort(specs, new Comparator<MenuSpec>() {
            @Override
            public int compare(MenuSpec o1, MenuSpec o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return specs;
    }
}
