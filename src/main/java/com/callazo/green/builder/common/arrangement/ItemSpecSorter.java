/*
 * Turns a flat list of specs into an ordered item list. Specs are indexed by path, and each one is
 * filed into its parent group's first, middle or last bucket, or attached to its anchor's before
 * or after list. The tree is then walked from an unnamed top-level group. Within a bucket, specs
 * are sorted by name, and each is emitted between its before list and its after list.
 */
package com.callazo.green.builder.common.arrangement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ItemSpecSorter<T extends ArrangeableItem> {

    /**
     * The unnamed top-level group has path "", so specs whose parent group is "" are filed here.
     */
    private ItemSpecGroup mainGroup = (ItemSpecGroup) new ItemSpecGroup("").inGroup("");

    private ItemSpecGroup defaultGroup;

    /**
     * Keyed by name path. A later spec with the same path replaces the earlier value but keeps the
     * first one's position.
     */
    private Map<String, AbstractItemSpec> specMap = new LinkedHashMap<String, AbstractItemSpec>();

    public ItemSpecSorter(List<AbstractItemSpec> specs, ItemSpecGroup defGroup) {
        specMap.put(mainGroup.getNamePath(), mainGroup);
        for (AbstractItemSpec spec : specs) {
            specMap.put(spec.getNamePath(), spec);
        }
        // With no default group, specs with an unknown parent go to the top level.
        this.defaultGroup = (defGroup == null) ? mainGroup : defGroup;
    }

    public List<T> getSortedEntries() {
        organizeIntoGroups(specMap.values());
        List<T> results = new ArrayList<T>();
        resolveGroup(mainGroup, results);
        return Collections.unmodifiableList(results);
    }

    private void organizeIntoGroups(Collection<AbstractItemSpec> specs) {
        for (AbstractItemSpec spec : specs) {
            // The top-level group's parent path "" is also its own path, so without this skip it
            // would be filed into itself.
            if (spec == mainGroup) {
                continue;
            }

            // The parent group is looked up as a path. A match that is an item rather than a group
            // also falls back to the default group.
            AbstractItemSpec groupSpec = specMap.get(spec.getParentGroup());
            if (groupSpec != null && groupSpec.isGroup()) {
                putInGroup((ItemSpecGroup) groupSpec, spec);
            } else {
                putInGroup(defaultGroup, spec);
            }
        }
    }

    private void putInGroup(ItemSpecGroup group, AbstractItemSpec spec) {
        ItemPlacement anchor = spec.getAnchor();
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

    private void handleBeforeAfter(ItemSpecGroup group, AbstractItemSpec spec, ItemPlacement anchor) {
        // If no spec has the anchor path in the same group, the spec stays in the middle bucket.
        AbstractItemSpec anchorSpec = specMap.get(spec.getAnchorPath());
        if (anchorSpec == null) {
            group.addMiddleSpec(spec);
        } else if (anchor == ItemPlacement.before) {
            anchorSpec.addBeforeSpec(spec);
            // Example: with a before b and b before a, a is filed first and the chain from b leads
            // back to a, so a joins the middle bucket. b does the same, and the walk then emits a,
            // then b.
            if (isInCycle(spec, anchorSpec)) {
                group.addMiddleSpec(spec);
            }
        } else {
            // After anchors get the same cycle check, so a spec in an after cycle is still
            // emitted through the middle bucket.
            anchorSpec.addAfterSpec(spec);
            if (isInCycle(spec, anchorSpec)) {
                group.addMiddleSpec(spec);
            }
        }
    }

    private boolean isInCycle(AbstractItemSpec spec, AbstractItemSpec anchorSpec) {
        // walks the anchor tree and checks for duplicate entries to the current spec
        // this prevents building circular references
        Set<AbstractItemSpec> seen = new HashSet<AbstractItemSpec>();
        AbstractItemSpec current = anchorSpec;
        // The seen set ends the walk on a loop that does not pass through the spec, such as x
        // after y and y after x reached from a third spec.
        while (current != null && seen.add(current)) {
            if (spec.getNamePath().equals(current.getNamePath())) {
                return true;
            }
            current = specMap.get(current.getAnchorPath());
        }
        return false;
    }

    private void resolve(AbstractItemSpec spec, List<T> results) {
        if (spec.isGroup()) {
            resolveGroup((ItemSpecGroup) spec, results);
        } else {
            resolveEntry((ItemSpec) spec, results);
        }
    }

    /**
     * Each bucket gets its own visited set, so a spec is emitted at most once per bucket.
     */
    private void resolveGroup(ItemSpecGroup group, List<T> results) {
        walkSpecTree(group.getFirstList(), results, new HashSet<AbstractItemSpec>());
        walkSpecTree(group.getMiddleList(), results, new HashSet<AbstractItemSpec>());
        walkSpecTree(group.getLastList(), results, new HashSet<AbstractItemSpec>());
    }

    private void resolveEntry(ItemSpec<T> entry, List<T> results) {
        results.add(entry.getItem());
    }

    /**
     * Sorts the given list in place, so the group's stored buckets and anchor lists stay
     * name-sorted afterwards.
     */
    private void walkSpecTree(List<AbstractItemSpec> specs, List<T> results, Set visitedSet) {
        sortByName(specs);
        for (AbstractItemSpec spec : specs) {
            walkSpecTree(spec, results, visitedSet);
        }
    }

    /**
     * Lists go into the visited set alongside specs, so each anchor list is walked once. Nesting
     * gives orders such as a, b, c for b after a and c after b.
     */
    private void walkSpecTree(AbstractItemSpec spec, List<T> results, Set visitedSet) {
        //if we haven't visited this node before, then attempt to resolve
        if (spec.getBeforeList() != null && visitedSet.add(spec.getBeforeList())) {
            walkSpecTree(spec.getBeforeList(), results, visitedSet);
        }
        if (visitedSet.add(spec)) {
            resolve(spec, results);
        }
        if (spec.getAfterList() != null && visitedSet.add(spec.getAfterList())) {
            walkSpecTree(spec.getAfterList(), results, visitedSet);
        }
    }

    private void sortByName(List<AbstractItemSpec> specs) {
        Collections.sort(specs, new Comparator<AbstractItemSpec>() {
            public int compare(AbstractItemSpec o1, AbstractItemSpec o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }


}
