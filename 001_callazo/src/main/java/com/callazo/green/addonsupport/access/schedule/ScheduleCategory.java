package com.callazo.green.addonsupport.access.schedule;

/**
 * A category of schedules with values of type T.
 */
public interface ScheduleCategory<T> {
}
