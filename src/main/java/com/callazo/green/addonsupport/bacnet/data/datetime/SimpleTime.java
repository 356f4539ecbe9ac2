package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** BACnet time; no "unspecified" or "rule-based" attributes */
public interface SimpleTime
        extends TimeRule, Comparable<SimpleTime>
{
    /** Converts the simple time into a Java Date object */
    @NotNull Date toDate();

    /**
     * Same time as a Calendar, a mutable object the caller may change.
     */
    @NotNull Calendar toCalendar();
}
