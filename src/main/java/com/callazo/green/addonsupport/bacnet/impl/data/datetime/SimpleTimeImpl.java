/*
 * Holds a fixed time of day down to hundredths of a second, with every field rule reported as
 * FIXED. A time has no date, so toCalendar pins it to 1 January 1901 in the default time zone.
 * toDate, compareTo, equals and hashCode all derive from that calendar. The static helpers build
 * calendars on the same anchor day, so bare hour/minute/second values and an end-of-day bound can
 * be compared against instances.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class SimpleTimeImpl implements SimpleTime {
    private final int hour;
    private final int minute;
    private final int second;
    /**
     * Hundredths of a second, turned into milliseconds by multiplying by ten.
     */
    private final int hundredth;

    public SimpleTimeImpl(int hour, int minute, int second, int hundredth) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundredth = hundredth;
    }

    @Override
    public int getHour() {
        return hour;
    }

    @Override
    public int getMinute() {
        return minute;
    }

    @Override
    public int getSecond() {
        return second;
    }

    @Override
    public int getHundredth() {
        return hundredth;
    }

    @Override
    @NotNull
    public AnyRule getHourRule() {
        return AnyRule.FIXED;
    }

    @Override
    @NotNull
    public AnyRule getMinuteRule() {
        return AnyRule.FIXED;
    }

    @Override
    @NotNull
    public AnyRule getSecondRule() {
        return AnyRule.FIXED;
    }

    @Override
    @NotNull
    public AnyRule getHundredthRule() {
        return AnyRule.FIXED;
    }

    @Override
    @NotNull
    public Date toDate() {
        return toCalendar().getTime();
    }

    @Override
    @NotNull
    public Calendar toCalendar() {
        GregorianCalendar gc = new GregorianCalendar(1901, 0, 1, hour, minute, second);
        // A hundredth of 25 becomes 250 ms. This set has to come after construction because the
        // six-argument constructor leaves milliseconds at zero.
        gc.set(GregorianCalendar.MILLISECOND, hundredth * 10);       // Since we don't know which day this is for, just use January 1, 1901.
        return gc;
    }

    @Override
    public boolean isSimpleTime() {
        return true;
    }

    @Override
    @NotNull
    public SimpleTime toSimpleTime() throws UnsupportedOperationException {
        return this;
    }

    @Override
    public int compareTo(SimpleTime o) {
        return toCalendar().compareTo(o.toCalendar());
    }

    @Override
    public String toString() {
        return "SimpleTimeImpl{" +
                "hour=" + hour +
                ", minute=" + minute +
                ", second=" + second +
                ", hundredth=" + hundredth +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleTimeImpl that = (SimpleTimeImpl) o;

        // Calendar.equals also compares settings such as the time zone, and these match here
        // because both sides are built the same way.
        return toCalendar().equals(that.toCalendar());
    }

    @Override
    public int hashCode() {
        return toCalendar().hashCode();
    }

    /**
     * Uses the same anchor day as toCalendar, with milliseconds at zero, so (8, 30, 0) compares
     * equal to an instance of 8:30:00.00.
     */
    public static Calendar toCalendar(int hour, int minute, int second) {
        return new GregorianCalendar(1901, 0, 1, hour, minute, second);
    }

    /**
     * Sorts after every calendar built on the anchor day, including 23:59:59.99, so it can bound a
     * whole day from above.
     */
    public static Calendar toEndOfDayCalendar() {
        // end of day is midnight at the start of Jan 2, 1901
        return new GregorianCalendar(1901, 0, 2, 0, 0, 0);
    }
}
