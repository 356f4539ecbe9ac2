package com.callazo.green.common.ui.synchronize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A synchronization group that passes each selection to its items in the order they were added.
 * It remembers the last state of each selection, so an item added later is told the selections
 * made before it joined.
 */
public class BasicSynchronizationGroup implements SynchronizationGroup
{
    private final List<SynchronizedItem> items = new ArrayList<SynchronizedItem>();
    /**
     * Each id's last state is kept for the life of the group, in the order of its last change.
     */
    private final Map<Object, Boolean> selections = new LinkedHashMap<Object, Boolean>();

    public void addSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        // An item added twice is ignored, so it is not told the same selections twice.
        if (items.contains(synchronizedItem))
            return;
        items.add(synchronizedItem);
        // The entries are copied, so a select call that reports to the group cannot upset the
        // loop.
        for (Map.Entry<Object, Boolean> selection : new ArrayList<Map.Entry<Object, Boolean>>(selections.entrySet()))
            synchronizedItem.select(selection.getKey(), selection.getValue());
    }

    public void removeSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        items.remove(synchronizedItem);
    }

    public void notifySelectionChange(Object selectionID, boolean isSelected)
    {
        // Removing first moves the id to the end. After A on, B on and A on again, the replay is B
        // then A, so a radio item ends on A.
        selections.remove(selectionID);
        selections.put(selectionID, isSelected);
        // The items are copied, so an item may join or leave the group during the notification.
        for (SynchronizedItem item : new ArrayList<SynchronizedItem>(items))
            item.select(selectionID, isSelected);
    }
}
