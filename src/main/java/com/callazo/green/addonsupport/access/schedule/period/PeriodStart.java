/*
 * First step of building a period, returned by ScheduleTemplate.makePeriod: sets where the period
 * starts and returns the step that sets its end. Hours or minutes that cannot be used throw
 * IllegalArgumentException.
 */
package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import org.jetbrains.annotations.NotNull;

/**
 * The start of a schedule period.
 */
public interface PeriodStart<T> {
    @NotNull
    PeriodEnd<T> from(@NotNull SimpleTime time);

    @NotNull
    PeriodEnd<T> from(int hour) throws IllegalArgumentException;

    @NotNull
    PeriodEnd<T> from(int hour, int minute) throws IllegalArgumentException;

    @NotNull
    PeriodEnd<T> fromStartOfDay();
}
