/*
 * Combines any number of filters into one composite filter on the inherited list. Each change to
 * the filter set or to the items rebuilds that composite and applies it again, so the shown items
 * are those that all current filters include.
 */
package com.callazo.green.toolscommon.utility.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A filterable list that shows only the items every one of its filters includes.
 */
public class MultipleFilterList<T> extends FilterableList<T>
{
    private final List<Filter<T>> filters = new ArrayList<Filter<T>>();

    public void addFilter(Filter<T> filter)
    {
        // Null filters and duplicates (by equals) are ignored, so a filter added twice needs only
        // one removal.
        if (filter != null && !filters.contains(filter))
        {
            filters.add(filter);
            applyAll();
        }
    }

    public void removeFilter(Filter<T> filter)
    {
        if (filters.remove(filter))
            applyAll();
    }

    public void removeAllFilters()
    {
        filters.clear();
        applyAll();
    }

    /**
     * Replaces the items and shows those the filters include.
     */
    public void resetAndFilter(Collection<? extends T> newItems)
    {
        items.clear();
        items.addAll(newItems);
        applyAll();
    }

    private void applyAll()
    {
        if (filters.isEmpty())
        {
            clearFilters();
            return;
        }
        // The composite works on its own snapshot of the filters, so later changes take effect
        // only through another applyAll.
        final List<Filter<T>> current = new ArrayList<Filter<T>>(filters);
        applyFilter(item -> {
            for (Filter<T> filter : current)
                if (!filter.include(item))
                    return false;
            return true;
        });
    }
}
