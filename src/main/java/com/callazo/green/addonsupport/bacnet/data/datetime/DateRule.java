package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

/**
 * Each field has a rule; the value getter is only meaningful when its rule is FIXED and may throw
 * otherwise.
 */
public interface DateRule
{

    //==================================================================================================================
    // year rule and value

    @NotNull YearRule getYearRule();

    /** Gets the year if the year rule is {@link YearRule#FIXED} */
    int getYear() throws UnsupportedOperationException;

    //==================================================================================================================
    // month rule and value

    @NotNull MonthRule getMonthRule();

    /** Gets the month if the month rule is {@link MonthRule#FIXED} */
    @NotNull Month getMonth() throws UnsupportedOperationException;

    /** Gets the month number if the month rule is {@link MonthRule#FIXED} */
    int getMonthNum() throws UnsupportedOperationException;

    //==================================================================================================================
    // day rule and value

    @NotNull DayRule getDayRule();

    /** Gets the day if the day rule is {@link DayRule#FIXED} */
    int getDay() throws UnsupportedOperationException;

    //==================================================================================================================
    // day-of-week rule and optional value, non-null if and only if the day rule is DAY_OF_WEEK

    @NotNull AnyRule getDayOfWeekRule();

    /** Gets the day-of-week if the day-of-week rule is {@link AnyRule#FIXED} */
    @NotNull DayOfWeek getDayOfWeek() throws UnsupportedOperationException;

    /** Gets the day-of-week number if the day-of-week rule is {@link AnyRule#FIXED} */
    int getDayOfWeekNumber() throws UnsupportedOperationException;

    //==================================================================================================================
    // convenience methods

    boolean isSimpleDate();

    /**
     * Describes whether no field is fixed; the exact test belongs to implementations.
     */
    boolean isUnspecifiedDate();

    /** Creates a copy of this date if it is a simple date; throws exception if not a simple date */
    @NotNull SimpleDate toSimpleDate() throws UnsupportedOperationException;

}
