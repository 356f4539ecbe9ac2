package com.callazo.green.addonsupport.access.schedule;

/**
 * The effective schedule of a location over a time span.
 */
public interface ScheduleView<T> {
}
