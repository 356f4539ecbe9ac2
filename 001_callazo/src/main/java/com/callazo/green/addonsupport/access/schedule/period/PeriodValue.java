package com.callazo.green.addonsupport.access.schedule.period;

/**
 * The value of a schedule period.
 */
public interface PeriodValue<T> {
}
