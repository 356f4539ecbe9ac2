/*
 * Wraps the list roots gathered by Gen5ListNodeCollector, reporting how many exist and finding a
 * root by its id.
 */
package com.callazo.green.core.field.gen5.list;

import java.util.List;
import java.util.Optional;

/**
 * Represents the list nodes and the associated members.
 */
public class ListInfo {

    private final List<ListRoot> listRoots;

    public ListInfo(List<ListRoot> listRoots) {
        this.listRoots = listRoots;
    }

    public int size() {
        return listRoots.size();
    }

    public boolean hasLists() {
        return !listRoots.isEmpty();
    }

    public List<ListRoot> getListRoots() {
        return listRoots;
    }

    /**
     * Scans the roots in order. It returns empty when no root has the id, and the first match when
     * ids repeat.
     */
    public Optional<ListRoot> getListRoot(int listId) {
        return listRoots.stream().filter(r -> r.getId() == listId).findFirst();
    }

    @Override
    public String toString() {
        return listRoots.size() + " lists";
    }

}
