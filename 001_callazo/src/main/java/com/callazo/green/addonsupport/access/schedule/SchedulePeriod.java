package com.callazo.green.addonsupport.access.schedule;

/**
 * A period of a schedule with a value of type T.
 */
public interface SchedulePeriod<T> {
}
