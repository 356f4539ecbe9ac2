/*
 * Builds SimpleTime values from a Date, a Calendar or explicit fields. Each part is validated in
 * its own chained setter and stored in a field that create() passes to SimpleTimeImpl. The fields
 * start at 0, so a bare create() gives 00:00:00.00, and they keep their last values between
 * builds.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.addonsupport.bacnet.impl.data.datetime.SimpleTimeImpl;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class SimpleTimeFactory
{
    private int hour, minute, second, hundredth;

    public @NotNull SimpleTime create(Date date)
    {
        // Calendar.getInstance takes the hour, minute and second from the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return create(cal);
    }

    public @NotNull SimpleTime create(Calendar calendar)
    {
        // HOUR_OF_DAY runs from 0 to 23, so an hour taken from a Calendar always passes the hour
        // check.
        hour(calendar.get(Calendar.HOUR_OF_DAY));
        minute(calendar.get(Calendar.MINUTE));
        second(calendar.get(Calendar.SECOND));
        // Integer division truncates milliseconds to hundredths: 999 ms gives 99 and 5 ms gives 0,
        // so the result always fits the 0..99 check.
        hundredth(calendar.get(Calendar.MILLISECOND) / 10);
        return create();
    }

    public @NotNull SimpleTime create(int hour, int minute, int second)
            throws IllegalArgumentException
    {
        // The three-part form always passes 0 hundredths, replacing any value set earlier.
        return create(hour, minute, second, 0);
    }

    public @NotNull SimpleTime create(int hour, int minute, int second, int hundredth)
            throws IllegalArgumentException
    {
        // The setters run left to right and each validates before storing, so with (10, 75, 0) the
        // hour 10 is kept while minute throws.
        return hour(hour).minute(minute).second(second).hundredth(hundredth).create();
    }

    public @NotNull SimpleTimeFactory hour(int hour)
            throws IllegalArgumentException
    {
        if (hour < 0 || hour > 23)
            throw new IllegalArgumentException(
                    "Invalid hour \"" + hour +
                            "\": only values between 0 and 23 (inclusive) are supported");
        this.hour = hour;
        return this;
    }

    public @NotNull SimpleTimeFactory minute(int minute)
            throws IllegalArgumentException
    {
        if (minute < 0 || minute > 59)
            throw new IllegalArgumentException(
                    "Invalid minute \"" + minute +
                            "\": only values between 0 and 59 (inclusive) are supported");
        this.minute = minute;
        return this;
    }

    public @NotNull SimpleTimeFactory second(int second)
            throws IllegalArgumentException
    {
        if (second < 0 || second > 59)
            throw new IllegalArgumentException(
                    "Invalid second \"" + second +
                            "\": only values between 0 and 59 (inclusive) are supported");
        this.second = second;
        return this;
    }

    public @NotNull SimpleTimeFactory hundredth(int hundredth)
            throws IllegalArgumentException
    {
        if (hundredth < 0 || hundredth > 99)
            throw new IllegalArgumentException(
                    "Invalid hundredth \"" + hundredth +
                            "\": only values between 0 and 99 (inclusive) are supported");
        this.hundredth = hundredth;
        return this;
    }

    public @NotNull SimpleTime create()
    {
        return new SimpleTimeImpl(hour, minute, second, hundredth);
    }
}
