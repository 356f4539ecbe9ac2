/*
 * Decides whether a location sorter can sort core nodes directly, and runs either that node sort
 * or the plain location sort. A sorter counts as node-aware when it, or the delegate inside a
 * DelegatingLocationSorter, is a CoreNodeAwareLocationSorter. The node-aware sort then reaches
 * that inner sorter by unwrapping the delegating wrapper.
 */
package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.impl.CoreNodeAwareLocationSorter;
import com.callazo.green.core.data.CoreNode;

import java.util.Collection;
import java.util.List;

public class LocationSortProcessor
{
    public boolean isCoreNodeAware(LocationSorter sort)
    {
        LocationSorter sorterToUse = sort;
        if (sort instanceof DelegatingLocationSorter)
            sorterToUse = ((DelegatingLocationSorter)sort).getDelegate();
        return sorterToUse instanceof CoreNodeAwareLocationSorter;
    }

    public List<CoreNode> doCoreNodeAwareSort(LocationSorter sort, List<CoreNode> childrenNodes, boolean isNetworkTree)
    {
        // The presentation flag is set only when the sorter is the PRESENTATION or NATURAL
        // constant itself, compared by identity rather than equals.
        final boolean doesPresenationSorting = sort == LocationSort.PRESENTATION || sort == LocationSort.NATURAL;
        return extractInnerSorter(sort).sort(childrenNodes, isNetworkTree, doesPresenationSorting);
    }

    public Collection<Location> doSort(LocationSorter sort, Collection<Location> children)
    {
        return sort.sort(children);
    }


    private CoreNodeAwareLocationSorter extractInnerSorter(LocationSorter sort)
    {
        // The delegate is cast without a check, so it must be a CoreNodeAwareLocationSorter or a
        // ClassCastException follows.
        if (sort instanceof DelegatingLocationSorter)
            return (CoreNodeAwareLocationSorter)((DelegatingLocationSorter)sort).getDelegate();
        throw new IllegalStateException("Cannot find sorter after finding sorter!  What?!");
    }
}
