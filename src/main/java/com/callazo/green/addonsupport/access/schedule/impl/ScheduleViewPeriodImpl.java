package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.ScheduleViewPeriod;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScheduleViewPeriodImpl<T> implements ScheduleViewPeriod<T>, Comparable<ScheduleViewPeriodImpl<T>> {
    @NotNull
    public static final Calendar startOfTime = new GregorianCalendar(1901, Calendar.JANUARY, 1, 0, 0, 0);
    @NotNull
    public static final Calendar endOfTime = new GregorianCalendar(2153, Calendar.DECEMBER, 31, 23, 59, 0);

    /**
     * These calendars are returned directly by getStart and getEnd, and the view iterators store
     * them as their cursor, so mutating them changes this period.
     */
    @NotNull
    private Calendar start, end;
    @NotNull
    private ScheduleValueImpl<T> value;

    public ScheduleViewPeriodImpl(@NotNull Calendar start, @NotNull Calendar end, @NotNull ScheduleValueImpl<T> value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }

    @NotNull
    public ScheduleValue<T> getValue() {
        return value;
    }

    @NotNull
    public ScheduleValueImpl<T> getValueImpl() {
        return value;
    }

    @Nullable
    public T getRawValue() {
        return value.getValue();
    }

    public boolean isStartOfTime() {
        // Calendar.equals also compares calendar settings such as time zone, so a calendar with
        // the same instant but other settings does not match.
        return start.equals(startOfTime);
    }

    @NotNull
    public Date getStartDateTime() {
        return start.getTime();
    }

    public long getStartDateTimeInMillis() {
        return start.getTimeInMillis();
    }

    public boolean isEndOfTime() {
        return end.equals(endOfTime);
    }

    @NotNull
    public Date getEndDateTime() {
        return end.getTime();
    }

    public long getEndDateTimeInMillis() {
        return end.getTimeInMillis();
    }

    @NotNull
    public Calendar getStart() {
        return start;
    }

    @NotNull
    public Calendar getEnd() {
        return end;
    }

    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a");
        return sdf.format(start.getTime()) + " to " + sdf.format(end.getTime()) + " (" + value.getValue() + ")";
    }

    /**
     * Compares first by start then end, then by value's dbid if all other fields are equal.
     * @param o the period to compare with
     * @return a negative number, zero or a positive number as this period is before, equal to or after the other
     */
    @Override
    public int compareTo(ScheduleViewPeriodImpl<T> o) {
        // Calendar.compareTo compares instants only, while equals also compares calendar settings,
        // so compareTo can return 0 where equals is false.
        int cmp = start.compareTo(o.start);
        if (cmp != 0) return cmp;

        cmp = end.compareTo(o.end);
        if (cmp != 0) return cmp;

        return value.compareValueDbids(o.value);
    }

    /**
     * Compares all internal members
     * @param o the object to compare with
     * @return true if start, end and value are all equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleViewPeriodImpl that = (ScheduleViewPeriodImpl) o;

        if (!start.equals(that.start)) return false;
        if (!end.equals(that.end)) return false;
        // Value equality is by node dbid, consistent with the final dbid comparison in compareTo.
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }
}
