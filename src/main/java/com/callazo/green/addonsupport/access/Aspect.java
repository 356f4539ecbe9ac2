package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * A facet of a {@link Location} (present value, trend source, schedules, device, ...). Every aspect
 * belongs to exactly one location.
 */
public interface Aspect {
    @NotNull
    Location getLocation();
}
