package com.callazo.green.addonsupport.access.schedule;

/**
 * A priority level of a schedule.
 */
public interface SchedulePriority<T> {
}
