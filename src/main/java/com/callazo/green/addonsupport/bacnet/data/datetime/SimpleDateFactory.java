/*
 * Builds SimpleDate values from a Date, a Calendar or a year, month and day, keeping the last
 * values set in mutable fields that create() hands to SimpleDateImpl. Unlike DateRuleFactory,
 * every part is a fixed value with no rule. The fields start at 1 January 1901 and are not reset
 * between builds.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.addonsupport.bacnet.impl.data.datetime.SimpleDateImpl;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class SimpleDateFactory
{
    private int year = 1901;
    private @NotNull Month month = Month.JANUARY;
    private int day = 1;

    public @NotNull SimpleDate create(Date date)
            throws IllegalArgumentException
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return create(cal);
    }

    public @NotNull SimpleDate create(Calendar calendar)
            throws IllegalArgumentException
    {
        year(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so the +1 maps December's 11 to Month number 12.
        month(calendar.get(Calendar.MONTH)+1);
        day(calendar.get(Calendar.DAY_OF_MONTH));
        return create();
    }

    public @NotNull SimpleDate create(int year, int month, int dayOfMonth)
            throws IllegalArgumentException
    {
        // If month or day throws, the year set by the first link stays in the factory for later
        // calls.
        return year(year).month(month).day(dayOfMonth).create();
    }

    public @NotNull SimpleDate create(int year, @NotNull Month month, int dayOfMonth)
            throws IllegalArgumentException
    {
        return year(year).month(month).day(dayOfMonth).create();
    }

    public @NotNull SimpleDateFactory year(int year)
            throws IllegalArgumentException
    {
        // Years 1901 through 2153 inclusive are accepted; any other year throws and leaves the
        // stored year as it was.
        if (year < 1901 || year > 2153)
            throw new IllegalArgumentException(
                    "Invalid year \"" + year +
                            "\": only years between 1901 and 2153 (inclusive) are supported");
        this.year = year;
        return this;
    }

    public @NotNull SimpleDateFactory month(int month)
            throws IllegalArgumentException
    {
        return month(Month.getForNum(month));
    }

    public @NotNull SimpleDateFactory month(@NotNull Month month)
    {
        this.month = month;
        return this;
    }

    public @NotNull SimpleDateFactory day(int dayOfMonth)
            throws IllegalArgumentException
    {
        // Only 1..31 is enforced; the day is not checked against the month, so 30 with FEBRUARY
        // passes here.
        if (dayOfMonth < 1 || dayOfMonth > 31)
            throw new IllegalArgumentException(
                    "Invalid day \"" + dayOfMonth +
                            "\": only values between 1 and 31 (inclusive) are supported");
        day = dayOfMonth;
        return this;
    }

    public @NotNull SimpleDate create()
    {
        return new SimpleDateImpl(year, month, day);
    }
}
