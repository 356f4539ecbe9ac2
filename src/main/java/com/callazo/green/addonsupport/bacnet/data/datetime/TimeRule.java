package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

/**
 * Each time field has an ANY or FIXED rule; value getters may throw when their rule is ANY.
 */
public interface TimeRule
{

    //==================================================================================================================
    // hour rule and value

    @NotNull AnyRule getHourRule();

    /** Gets the hour if the hour rule is {@link AnyRule#FIXED} */
    int getHour() throws UnsupportedOperationException;

    //==================================================================================================================
    // minute rule and value

    @NotNull AnyRule getMinuteRule();

    /** Gets the minute if the minute rule is {@link AnyRule#FIXED} */
    int getMinute() throws UnsupportedOperationException;

    //==================================================================================================================
    // second rule and value

    @NotNull AnyRule getSecondRule();

    /** Gets the second if the second rule is {@link AnyRule#FIXED} */
    int getSecond() throws UnsupportedOperationException;

    //==================================================================================================================
    // hundredth rule and value

    @NotNull AnyRule getHundredthRule();

    /** Gets the hundredth if the hundredth rule is {@link AnyRule#FIXED} */
    int getHundredth() throws UnsupportedOperationException;

    //==================================================================================================================
    // convenience methods

    boolean isSimpleTime();

    /** Creates a copy of this time if it is a simple time; throws exception if not a simple time */
    @NotNull SimpleTime toSimpleTime() throws UnsupportedOperationException;

}
