/*
 * Sorts locations by passing each call to a LocationSorter bean. The bean is resolved through the
 * BeanReference on first use, not when this sorter is built.
 */
package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class DelegatingLocationSorter implements LocationSorter {
    private final BeanReference<LocationSorter> delegateBeanReference;

    DelegatingLocationSorter(BeanReference<LocationSorter> delegateBeanReference) {
        this.delegateBeanReference = delegateBeanReference;
    }

    @Override
    @NotNull
    public Collection<Location> sort(@NotNull Collection<Location> locations) {
        return delegateBeanReference.get().sort(locations);
    }

    /**
     * Returns the resolved sorter, doing the bean lookup first if no earlier call has done it.
     */
    public LocationSorter getDelegate() {
        return delegateBeanReference.get();
    }
}
