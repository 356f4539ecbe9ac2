/*
 * Builds TimeRule values in which each of hour, minute, second and hundredth is either a fixed
 * number or ANY, using chained setters on mutable rule and value fields for each part. Setting a
 * number also sets that part's rule to FIXED, while the any* methods set ANY without touching the
 * stored number. create() passes all eight fields to TimeRuleImpl and resets nothing, so rules and
 * numbers carry over to the next build.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.addonsupport.bacnet.impl.data.datetime.TimeRuleImpl;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class TimeRuleFactory
{
    private @NotNull AnyRule hourRule = AnyRule.FIXED;
    /**
     * The numbers start at 0 and the rules at FIXED, so an untouched factory builds 00:00:00.00.
     */
    private int hour;
    private @NotNull AnyRule minuteRule = AnyRule.FIXED;
    private int minute;
    private @NotNull AnyRule secondRule = AnyRule.FIXED;
    private int second;
    private @NotNull AnyRule hundredthRule = AnyRule.FIXED;
    private int hundredth;

    public @NotNull TimeRule create(Date date)
            throws IllegalArgumentException
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return create(cal);
    }

    public @NotNull TimeRule create(Calendar calendar)
            throws IllegalArgumentException
    {
        // Each setter sets its rule to FIXED, so building from a Calendar clears any ANY rules
        // left by earlier calls.
        hour(calendar.get(Calendar.HOUR_OF_DAY));
        minute(calendar.get(Calendar.MINUTE));
        second(calendar.get(Calendar.SECOND));
        // Integer division truncates milliseconds; for example, 456 ms becomes 45 hundredths.
        hundredth(calendar.get(Calendar.MILLISECOND) / 10);
        return create();
    }

    public @NotNull TimeRule create(int hour, int minute, int second)
            throws IllegalArgumentException
    {
        // Passing 0 sets the hundredth rule to FIXED at 0, even if anyHundredth() was called
        // before.
        return create(hour, minute, second, 0);
    }

    public @NotNull TimeRule create(int hour, int minute, int second, int hundredth)
            throws IllegalArgumentException
    {
        return hour(hour).minute(minute).second(second).hundredth(hundredth).create();
    }

    public @NotNull TimeRuleFactory hour(int hour)
            throws IllegalArgumentException
    {
        // An out-of-range hour throws before hourRule changes, so an earlier anyHour() stays in
        // effect.
        if (hour < 0 || hour > 23)
            throw new IllegalArgumentException(
                    "Invalid hour \"" + hour +
                            "\": only values between 0 and 23 (inclusive) are supported");
        hourRule = AnyRule.FIXED;
        this.hour = hour;
        return this;
    }

    public @NotNull TimeRuleFactory anyHour()
    {
        // The stored hour stays in its field and create() still passes it to TimeRuleImpl.
        hourRule = AnyRule.ANY;
        return this;
    }

    public @NotNull TimeRuleFactory minute(int minute)
            throws IllegalArgumentException
    {
        if (minute < 0 || minute > 59)
            throw new IllegalArgumentException(
                    "Invalid minute \"" + minute +
                            "\": only values between 0 and 59 (inclusive) are supported");
        minuteRule = AnyRule.FIXED;
        this.minute = minute;
        return this;
    }

    public @NotNull TimeRuleFactory anyMinute()
    {
        minuteRule = AnyRule.ANY;
        return this;
    }

    public @NotNull TimeRuleFactory second(int second)
            throws IllegalArgumentException
    {
        if (second < 0 || second > 59)
            throw new IllegalArgumentException(
                    "Invalid second \"" + second +
                            "\": only values between 0 and 59 (inclusive) are supported");
        secondRule = AnyRule.FIXED;
        this.second = second;
        return this;
    }

    public @NotNull TimeRuleFactory anySecond()
    {
        secondRule = AnyRule.ANY;
        return this;
    }

    public @NotNull TimeRuleFactory hundredth(int hundredth)
            throws IllegalArgumentException
    {
        // Hundredths run from 0 to 99; values from create(Calendar) always fit, because 999 / 10
        // is 99.
        if (hundredth < 0 || hundredth > 99)
            throw new IllegalArgumentException(
                    "Invalid hundredth \"" + hundredth +
                            "\": only values between 0 and 99 (inclusive) are supported");
        hundredthRule = AnyRule.FIXED;
        this.hundredth = hundredth;
        return this;
    }

    public @NotNull TimeRuleFactory anyHundredth()
    {
        hundredthRule = AnyRule.ANY;
        return this;
    }

    public @NotNull TimeRule create()
    {
        return new TimeRuleImpl(
                hourRule, hour, minuteRule, minute, secondRule, second, hundredthRule, hundredth);
    }
}
