/*
 * Builds DateRule values from a Date, a Calendar or explicit numbers, or step by step through
 * chained setters. Each setter sets one rule and its value on shared mutable state. create()
 * passes the current year, month, day and day-of-week state to DateRuleImpl and resets nothing, so
 * a later build sees whatever earlier calls left. The defaults are a fixed 1 January 1901 with no
 * day of week. Each setter checks its argument before touching any field, but a chained call that
 * fails partway keeps the fields set by the earlier links.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateRuleImpl;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DateRuleFactory
{
    private @NotNull YearRule yearRule = YearRule.FIXED;
    private int year = 1901;
    private @NotNull MonthRule monthRule = MonthRule.FIXED;
    private @NotNull Month month = Month.JANUARY;
    private @NotNull DayRule dayRule = DayRule.FIXED;
    private int day = 1;
    private @Nullable DayOfWeek dayOfWeek = null;


    public @NotNull DateRule create(Date date) throws IllegalArgumentException
    {
        // Calendar.getInstance uses the default time zone, so the year, month and day taken from
        // the same Date can differ between JVMs with different defaults.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return create(cal);
    }

    public @NotNull DateRule create(Calendar calendar) throws IllegalArgumentException
    {
        year(calendar.get(Calendar.YEAR));
        // Calendar months count from 0, so March gives 2 and the +1 turns it into Month number 3.
        month(calendar.get(Calendar.MONTH)+1);
        day(calendar.get(Calendar.DAY_OF_MONTH));
        return create();
    }

    public @NotNull DateRule create(int year, int month, int dayOfMonth)
            throws IllegalArgumentException
    {
        return year(year).month(month).day(dayOfMonth).create();
    }

    public @NotNull DateRule create(int year, @NotNull Month month, int dayOfMonth)
            throws IllegalArgumentException
    {
        return year(year).month(month).day(dayOfMonth).create();
    }

    public @NotNull DateRuleFactory year(int year) throws IllegalArgumentException
    {
        // Accepts 1901 through 2153 inclusive; 1900 or 2154 throws before any field changes.
        if (year < 1901 || year > 2153)
            throw new IllegalArgumentException(
                    "Invalid year \"" + year +
                    "\": only years between 1901 and 2153 (inclusive) are supported");
        yearRule = YearRule.FIXED;
        this.year = year;
        return this;
    }

    public @NotNull DateRuleFactory anyYear()
    {
        // The previously stored year stays in the field and is still passed on by create().
        yearRule = YearRule.ANY;
        return this;
    }

    public @NotNull DateRuleFactory month(int month)
            throws IllegalArgumentException
    {
        // Numbers outside 1..12 throw from Month.getForNum and leave monthRule and month
        // unchanged.
        return month(Month.getForNum(month));
    }

    public @NotNull DateRuleFactory month(@NotNull Month month)
    {
        monthRule = MonthRule.FIXED;
        this.month = month;
        return this;
    }

    public @NotNull DateRuleFactory anyMonth()
    {
        monthRule = MonthRule.ANY;
        return this;
    }

    public @NotNull DateRuleFactory evenMonths()
    {
        monthRule = MonthRule.EVEN;
        return this;
    }

    public @NotNull DateRuleFactory oddMonths()
    {
        monthRule = MonthRule.ODD;
        return this;
    }

    public @NotNull DateRuleFactory day(int dayOfMonth)
            throws IllegalArgumentException
    {
        // The check ignores the month, so 31 is accepted even when the stored month is FEBRUARY.
        if (dayOfMonth < 1 || dayOfMonth > 31)
            throw new IllegalArgumentException(
                    "Invalid day \"" + dayOfMonth +
                    "\": only values between 1 and 31 (inclusive) are supported");
        dayRule = DayRule.FIXED;
        day = dayOfMonth;
        return this;
    }

    public @NotNull DateRuleFactory anyDay()
    {
        dayRule = DayRule.ANY;
        return this;
    }

    public @NotNull DateRuleFactory lastDayOfMonth()
    {
        dayRule = DayRule.LAST_OF_MONTH;
        return this;
    }

    public @NotNull DateRuleFactory evenDayOfMonth()
    {
        dayRule = DayRule.EVEN_DAY_OF_MONTH;
        return this;
    }

    public @NotNull DateRuleFactory oddDayOfMonth()
    {
        dayRule = DayRule.ODD_DAY_OF_MONTH;
        return this;
    }

    public @NotNull DateRuleFactory dayOfWeek(int dayOfWeek)
            throws IllegalArgumentException
    {
        dayRule = DayRule.DAY_OF_WEEK;
        this.dayOfWeek = DayOfWeek.getForNum(dayOfWeek);
        return this;
    }

    public @NotNull DateRuleFactory dayOfWeek(DayOfWeek dayOfWeek)
    {
        dayRule = DayRule.DAY_OF_WEEK;
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public @NotNull DateRule create()
    {
        return new DateRuleImpl(
                yearRule, year, monthRule, month, dayRule, day, dayOfWeek);
    }
}
