package com.callazo.green.addonsupport.access.schedule;

/**
 * One period of a schedule view.
 */
public interface ScheduleViewPeriod<T> {
}
