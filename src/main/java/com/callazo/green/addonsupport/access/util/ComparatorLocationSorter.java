package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * A {@link LocationSorter} that orders locations by its own {@link #compare(Object, Object)}.
 */
public abstract class ComparatorLocationSorter implements LocationSorter, Comparator<Location> {
    /**
     * @param locations the locations to sort
     * @return a new list of the locations in the order of {@link #compare(Object, Object)}
     */
    @Override
    @NotNull
    public Collection<Location> sort(@NotNull Collection<Location> locations) {
        // Copying first leaves the caller's collection unchanged and accepts any Collection type.
        List<Location> sorted = new ArrayList<Location>(locations);
        // Collections.sort is stable, so locations that compare equal keep their input order.
        Collections.sort(sorted, this);
        return sorted;
    }
}
