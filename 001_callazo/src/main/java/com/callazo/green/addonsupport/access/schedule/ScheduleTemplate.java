package com.callazo.green.addonsupport.access.schedule;

/**
 * The template (weekly, dated, continuous, ...) of a schedule.
 */
public interface ScheduleTemplate<T> {
}
