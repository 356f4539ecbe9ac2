/*
 * Shows the effective values of a schedule over a time span: the value and time at its initial
 * point, plus iterators over the view's periods, past and future.
 */
package com.callazo.green.addonsupport.access.schedule;

import java.util.Date;
import java.util.Iterator;
import org.jetbrains.annotations.NotNull;

/**
 * The effective schedule of a location over a time span.
 */
public interface ScheduleView<T> {
    T getInitialRawValue();

    Iterator<ScheduleViewPeriod<T>> iterator();

    @NotNull
    Date getInitialDateTime();

    @NotNull
    ScheduleValue<T> getInitialValue();

    @NotNull
    Iterator<ScheduleViewPeriod<T>> getFuturePeriods();

    @NotNull
    Iterator<ScheduleViewPeriod<T>> getPastPeriods();
}
