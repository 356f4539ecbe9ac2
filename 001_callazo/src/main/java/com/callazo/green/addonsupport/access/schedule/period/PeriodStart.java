package com.callazo.green.addonsupport.access.schedule.period;

/**
 * The start of a schedule period.
 */
public interface PeriodStart<T> {
}
