package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This class provides predefined {@link LocationSorter}s to sort collections of locations in various
 * orders.
 *
 * @see LocationSorter
 */
public class LocationSort {

    /**
     * Each bean reference is resolved lazily, so loading this class does not need the application
     * context.
     */
    private static final BeanReference<LocationSorter> NATURAL_BEAN = new BeanReference<>(LocationSorter.class, "naturalSorter");
    private static final BeanReference<LocationSorter> PRESENTATION_BEAN = new BeanReference<>(LocationSorter.class, "presentationSorter");
    private static final BeanReference<LocationSorter> DISPLAY_NAME_BEAN = new BeanReference<>(LocationSorter.class, "displayNameSorter");

    private LocationSort() {
    }

    /**
     * The <code>UNSORTED</code> sort the locations as delivered without actually sorting them
     * at all.
     */
    public static final LocationSorter UNSORTED = new LocationSorter() {
        @NotNull
        public Collection<Location> sort(@NotNull Collection<Location> locations) {
            // Returns the same collection instance, so any later change to it is seen by the
            // caller.
            return locations;
        }
    };

    /**
     * The <code>NATURAL</code> sort the locations by <i>natural</i> order.
     */
    public static final LocationSorter NATURAL = new DelegatingLocationSorter(NATURAL_BEAN);

    /**
     * The <code>PRESENTATION</code> sort the locations by the presentation order that would be used by the
     * client. This is the sort used in client views for such items as the "Locations" view.
     */
    public static final LocationSorter PRESENTATION = new DelegatingLocationSorter(PRESENTATION_BEAN);

    /**
     * The <code>DISPLAY_NAME</code> sort the locations alphabetically by the {@link Location#getDisplayName()}.
     */
    public static final LocationSorter DISPLAY_NAME = new DelegatingLocationSorter(DISPLAY_NAME_BEAN);

}
