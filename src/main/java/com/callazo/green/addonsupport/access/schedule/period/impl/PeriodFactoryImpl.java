/*
 * Builds one schedule period as a fluent builder: a from call stores the start time, a to call
 * checks and stores the end time, and a useValue call creates the period from both times and a
 * value. Each step returns this same object under a narrower interface, so the calls must come in
 * that order. The start and end stay in the fields after useValue, so a later useValue call
 * without new from and to calls reuses them.
 */
package com.callazo.green.addonsupport.access.schedule.period.impl;

import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePeriodImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleValueImpl;
import com.callazo.green.addonsupport.access.schedule.period.PeriodEnd;
import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.schedule.period.PeriodValue;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTimeFactory;

import org.jetbrains.annotations.NotNull;

public class PeriodFactoryImpl<T> implements PeriodStart<T>, PeriodEnd<T>, PeriodValue<T> {
    private ScheduleCategory<T> category;

    private SimpleTime start;
    private SimpleTime end;

    public PeriodFactoryImpl(ScheduleCategory<T> category) {
        this.category = category;
    }

    @Override
    public @NotNull PeriodEnd<T> from(@NotNull SimpleTime time) {
        start = time;
        return this;
    }

    @Override
    public @NotNull PeriodEnd<T> from(int hour) throws IllegalArgumentException {
        // Whole-hour form, so from(7) is the same as from(7, 0).
        return from(hour, 0);
    }

    @Override
    public @NotNull PeriodEnd<T> from(int hour, int minute) throws IllegalArgumentException {
        return from(new SimpleTimeFactory().hour(hour).minute(minute).create());
    }

    @Override
    public @NotNull PeriodEnd<T> fromStartOfDay() {
        return from(0, 0);
    }

    @Override
    public @NotNull PeriodValue<T> to(@NotNull SimpleTime time) throws IllegalArgumentException {
        // An equal or earlier end is rejected, so from(9) followed by to(9) or to(8) throws. This
        // depends on start having been set by a from call first.
        if (time.compareTo(start) <= 0) {
            throw new IllegalArgumentException("Period end time (" + time + ") is not after start time (" + start + ")");
        }
        end = time;
        return this;
    }

    @Override
    public @NotNull PeriodValue<T> to(int hour) throws IllegalArgumentException {
        return to(hour, 0);
    }

    @Override
    public @NotNull PeriodValue<T> to(int hour, int minute) throws IllegalArgumentException {
        return to(new SimpleTimeFactory().hour(hour).minute(minute).create());
    }

    @Override
    public @NotNull PeriodValue<T> toEndOfDay() {
        // Uses the time a SimpleTimeFactory builds with no hour or minute set, and skips the check
        // against start that the to methods make.
        end = new SimpleTimeFactory().create();
        return this;
    }

    @Override
    public @NotNull SchedulePeriod<T> useValue(@NotNull T value) throws IllegalArgumentException {
        // The category turns the raw value into a schedule value, which the other overload then
        // uses.
        return useValue(category.getValue(value));
    }

    @Override
    public @NotNull SchedulePeriod<T> useValue(@NotNull ScheduleValue<T> value) throws IllegalArgumentException {
        // The cast means any ScheduleValue that is not a ScheduleValueImpl causes a
        // ClassCastException here.
        return new SchedulePeriodImpl<>(start, end, (ScheduleValueImpl<T>) value);
    }
}
