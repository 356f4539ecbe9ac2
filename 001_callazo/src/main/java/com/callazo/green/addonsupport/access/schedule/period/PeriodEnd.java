package com.callazo.green.addonsupport.access.schedule.period;

/**
 * The end of a schedule period.
 */
public interface PeriodEnd<T> {
}
