/*
 * Last step of building a period: given a raw value or a ScheduleValue, returns the finished
 * SchedulePeriod for ScheduleTemplate.addPeriod. A value that is not accepted throws
 * IllegalArgumentException.
 */
package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import org.jetbrains.annotations.NotNull;

/**
 * The value of a schedule period.
 */
public interface PeriodValue<T> {
    @NotNull
    SchedulePeriod<T> useValue(@NotNull T value) throws IllegalArgumentException;

    @NotNull
    SchedulePeriod<T> useValue(@NotNull ScheduleValue<T> value) throws IllegalArgumentException;
}
