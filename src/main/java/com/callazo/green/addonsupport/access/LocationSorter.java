package com.callazo.green.addonsupport.access;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * Sorts locations, e.g. the children of a location.
 */
public interface LocationSorter {
    Collection<Location> sort(@NotNull Collection<Location> locations);
}
