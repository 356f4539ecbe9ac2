/*
 * Holds one time-of-day span of a schedule together with the value in force during it. Its
 * ordering lets sorted sets of periods run by start time. The fields are set only in the
 * constructor and never reassigned.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import java.text.SimpleDateFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SchedulePeriodImpl<T> implements SchedulePeriod<T>, Comparable<SchedulePeriodImpl<T>> {
    @NotNull
    private SimpleTime start;
    @NotNull
    private SimpleTime end;
    @NotNull
    private ScheduleValueImpl<T> value;

    public SchedulePeriodImpl(@NotNull SimpleTime start, @NotNull SimpleTime end, @NotNull ScheduleValueImpl<T> value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }

    @NotNull
    public ScheduleValue<T> getValue() {
        return value;
    }

    /**
     * Returns the same object as getValue, typed as the implementation for callers that need its
     * node or dbid comparison.
     */
    @NotNull
    public ScheduleValueImpl<T> getValueImpl() {
        return value;
    }

    @Nullable
    public T getRawValue() {
        return value.getValue();
    }

    @NotNull
    public SimpleTime getStartTime() {
        return start;
    }

    @NotNull
    public SimpleTime getEndTime() {
        return end;
    }

    public String toString() {
        // Example: a period from 8:00 to 17:00 whose value is true prints as "8:00 AM to 5:00 PM
        // (true)".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(start.toDate()) + " to " + sdf.format(end.toDate()) + " (" + value.getValue() + ")";
    }

    public int compareTo(SchedulePeriodImpl<T> o) {
        // Orders by start time, then end time, then value dbid. For example, 8:00–10:00 sorts
        // before 8:00–12:00 because the starts tie and the earlier end wins.
        int cmp = start.compareTo(o.start);
        if (cmp != 0)
            return cmp;
        cmp = end.compareTo(o.end);
        if (cmp != 0)
            return cmp;
        return value.compareValueDbids(o.value);
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SchedulePeriodImpl that = (SchedulePeriodImpl) o;

        if (!start.equals(that.start)) return false;
        if (!end.equals(that.end)) return false;
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal periods hash alike.
        int result;
        result = start.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }
}
