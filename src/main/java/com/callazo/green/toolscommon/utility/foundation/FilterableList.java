package com.callazo.green.toolscommon.utility.foundation;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose reading (get, size, iteration) shows only the items a filter includes, while it
 * keeps all items. Items added while a filter is set are shown only if the filter includes them.
 */
public class FilterableList<T> extends AbstractList<T>
{
    /**
     * Chooses the items shown.
     */
    public interface Filter<T>
    {
        boolean include(T item);
    }

    protected final List<T> items = new ArrayList<T>();
    /**
     * The shown items in their order in items. Rebuilt by refilter after every change.
     */
    private final List<T> visibleItems = new ArrayList<T>();
    private Filter<T> filter;

    public FilterableList()
    {
    }

    public FilterableList(Collection<? extends T> initialItems)
    {
        items.addAll(initialItems);
        // Shows all items, as no filter is set yet.
        refilter();
    }

    /**
     * Shows only the items the filter includes, until clearFilters.
     */
    public void applyFilter(Filter<T> filter)
    {
        this.filter = filter;
        refilter();
    }

    public void filter(Filter<T> filter)
    {
        applyFilter(filter);
    }

    public void clearFilters()
    {
        applyFilter(null);
    }

    protected void refilter()
    {
        visibleItems.clear();
        for (T item : items)
            if (filter == null || filter.include(item))
                visibleItems.add(item);
    }

    /**
     * @return all items, shown or not
     */
    public List<T> getItems()
    {
        // A copy, so changing it does not change this list.
        return new ArrayList<T>(items);
    }

    public T get(int index)
    {
        return visibleItems.get(index);
    }

    public T getValue(int index)
    {
        return get(index);
    }

    public int size()
    {
        return visibleItems.size();
    }

    public int getSize()
    {
        return size();
    }

    /**
     * Inserts the item before the shown item at the index (at the end for index size()).
     */
    public void add(int index, T item)
    {
        // Any index at or past size() appends. AbstractList.add(item) arrives here with size(). A
        // negative index throws.
        int itemsIndex = index >= visibleItems.size() ? items.size() : items.indexOf(visibleItems.get(index));
        items.add(itemsIndex, item);
        refilter();
        // modCount makes iterators taken before the change fail fast.
        modCount++;
    }

    public void insert(int index, T item)
    {
        add(index, item);
    }

    /**
     * Removes the shown item at the index.
     */
    public T remove(int index)
    {
        T item = visibleItems.get(index);
        // Removes the item from the full list too, not just from the shown items.
        items.remove(item);
        refilter();
        modCount++;
        return item;
    }

    public boolean remove(Object item)
    {
        boolean removed = items.remove(item);
        if (removed)
        {
            refilter();
            modCount++;
        }
        return removed;
    }

    public void clear()
    {
        items.clear();
        // The filter stays set and applies to items added later.
        visibleItems.clear();
        modCount++;
    }
}
