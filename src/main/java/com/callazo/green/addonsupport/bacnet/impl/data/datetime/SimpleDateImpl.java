/*
 * Holds a fixed calendar date as year, month and day, and reports every pattern rule as FIXED so
 * SimpleDate callers can treat it as fully specified. toDate and toCalendar both build local
 * midnight from the three fields, turning the one-based month number into the zero-based month
 * that java.util expects. Ordering, equality and hashing all go through toDate, so two instances
 * agree exactly when they produce the same instant.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class SimpleDateImpl implements SimpleDate {
    private final int year;
    @NotNull private final Month month;
    /**
     * No range check is made on the day, so out-of-range values are left to the normalizing
     * java.util date arithmetic.
     */
    private final int day;

    public SimpleDateImpl(int year, @NotNull Month month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    @NotNull
    public Month getMonth() {
        return month;
    }

    @Override
    public int getMonthNum() {
        return month.getNum();
    }

    @Override
    public int getDay() {
        return day;
    }

    /**
     * The weekday is not stored, so both weekday accessors throw rather than derive it from the
     * date.
     */
    @Override
    @NotNull
    public DayOfWeek getDayOfWeek() {
        throw new UnsupportedOperationException("SimpleDate does not support the getDayOfWeek method");
    }

    @Override
    public int getDayOfWeekNumber() {
        throw new UnsupportedOperationException("SimpleDate does not support the getDayOfWeekNumber method");
    }

    @Override
    @NotNull
    public YearRule getYearRule() {
        return YearRule.FIXED;
    }

    @Override
    @NotNull
    public MonthRule getMonthRule() {
        return MonthRule.FIXED;
    }

    @Override
    @NotNull
    public DayRule getDayRule() {
        return DayRule.FIXED;
    }

    @Override
    @NotNull
    public AnyRule getDayOfWeekRule() {
        return AnyRule.FIXED;
    }

    /**
     * The deprecated Date constructor counts years from 1900 and months from zero, so year 2024,
     * month 3, day 5 becomes Date(124, 2, 5) at local midnight, and day 31 of April rolls over
     * into 1 May.
     */
    @Override
    @NotNull
    public Date toDate() {
        return new Date(getYear() - 1900, getMonthNum()-1, getDay());
    }

    @Override
    @NotNull
    public Calendar toCalendar() {
        return new GregorianCalendar(getYear(), getMonthNum() - 1, getDay());
    }

    @Override
    public boolean isSimpleDate() {
        return true;
    }

    @Override
    public boolean isUnspecifiedDate() {
        return false;
    }

    @Override
    @NotNull
    public SimpleDate toSimpleDate() throws UnsupportedOperationException {
        return this;
    }

    /**
     * Works with any SimpleDate through its own toDate, so equal dates compare as zero even across
     * implementations.
     */
    @Override
    public int compareTo(SimpleDate o) {
        return toDate().compareTo(o.toDate());
    }

    @Override
    public String toString() {
        return "SimpleDateImpl{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }

    /**
     * The class must match, but the comparison is on normalized instants, so 31 April and 1 May
     * built here are equal, consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleDateImpl that = (SimpleDateImpl) o;

        return toDate().equals(that.toDate());
    }

    @Override
    public int hashCode() {
        return toDate().hashCode();
    }
}
