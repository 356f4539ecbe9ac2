package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.foundation.ReorderableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A filterable list of table rows kept in the order of a reorderable list, which can also be
 * sorted by a column. Sorting the same column again reverses the order; moving rows up or down
 * moves them in the reorderable list.
 */
public class SortableFilterableList<T extends Sortable> extends FilterableList<T>
{
    /**
     * The rows in the order of the reorderable list. reset and moveUp/moveDown rebuild items from
     * it, which drops any column sort.
     */
    private ReorderableList<T> source;
    private final boolean isSortable;
    /**
     * -1 until the first sort, so the first sort of any column is ascending.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    public SortableFilterableList(ReorderableList<T> source, boolean isSortable)
    {
        this.isSortable = isSortable;
        reset(source);
    }

    /**
     * Shows the items of another reorderable list, keeping the filter.
     */
    public void reset(ReorderableList<T> newSource)
    {
        // A null source becomes an empty list, so the later calls on source never meet null.
        source = newSource == null ? new ReorderableList<T>() : newSource;
        items.clear();
        items.addAll(source);
        refilter();
    }

    public boolean isSortable()
    {
        return isSortable;
    }

    /**
     * Sorts the items by the column; sorting the same column again reverses the order. Does
     * nothing when the list is not sortable.
     */
    @SuppressWarnings("unchecked")
    public void sort(int column)
    {
        if (!isSortable)
            return;
        // Sorting column 2 gives ascending, column 2 again gives descending, then column 3 gives
        // ascending again.
        ascending = column != sortColumn || !ascending;
        sortColumn = column;
        // Every item gets the column before any comparison is made.
        for (T item : items)
            item.setCompareIndex(column);
        // Collections.sort is stable, so rows that compare equal keep the order they had before
        // this sort.
        List<T> sorted = new ArrayList<T>(items);
        Collections.sort(sorted, (first, second) -> ascending ? first.compareTo(second) : second.compareTo(first));
        items.clear();
        items.addAll(sorted);
        refilter();
    }

    public boolean moveUp(List<T> toMove)
    {
        boolean moved = source.moveUp(toMove);
        // The displayed order goes back to the source order, so a column sort is not kept after a
        // move.
        reset(source);
        return moved;
    }

    public boolean moveDown(List<T> toMove)
    {
        boolean moved = source.moveDown(toMove);
        reset(source);
        return moved;
    }

    public void add(int index, T item)
    {
        super.add(index, item);
        // The source is rebuilt from items, so it takes on the current, possibly sorted, order as
        // well as the new item.
        syncSource();
    }

    public T remove(int index)
    {
        T item = super.remove(index);
        source.remove(item);
        return item;
    }

    public boolean remove(Object item)
    {
        source.remove(item);
        return super.remove(item);
    }

    public void clear()
    {
        super.clear();
        source.clear();
    }

    private void syncSource()
    {
        source.clear();
        source.addAll(items);
    }
}
