package com.callazo.green.addonsupport.access;

/**
 * A facet of a {@link Location} (present value, trend source, schedules, device, ...). Every aspect
 * belongs to exactly one location.
 */
public interface Aspect {
}
