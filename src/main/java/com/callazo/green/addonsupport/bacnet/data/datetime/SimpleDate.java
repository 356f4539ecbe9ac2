package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** BACnet complex-date; no "unspecified" or "rule-based" attributes */
public interface SimpleDate
        extends DateRule, Comparable<SimpleDate>
{
    /** Converts the simple date into a Java Date object */
    @NotNull Date toDate();


    /**
     * Same date as a Calendar, a mutable object the caller may change.
     */
    @NotNull Calendar toCalendar();
}
