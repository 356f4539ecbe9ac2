/*
 * Second step of building a period: sets where the period ends, by SimpleTime, whole hour, hour
 * and minute, or end of day, and leads on to choosing the value.
 */
package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import org.jetbrains.annotations.NotNull;

/**
 * The end of a schedule period.
 */
public interface PeriodEnd<T> {
    @NotNull
    PeriodValue<T> to(@NotNull SimpleTime time) throws IllegalArgumentException;

    @NotNull
    PeriodValue<T> to(int hour) throws IllegalArgumentException;

    @NotNull
    PeriodValue<T> to(int hour, int minute) throws IllegalArgumentException;

    @NotNull
    PeriodValue<T> toEndOfDay();
}
