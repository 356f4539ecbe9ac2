/*
 * One stretch of a schedule view with its value, whose start and end are each given as a Date, in
 * milliseconds or as a Calendar, with flags for the start or end of time.
 */
package com.callazo.green.addonsupport.access.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * One period of a schedule view.
 */
public interface ScheduleViewPeriod<T> {
    ScheduleValue<T> getValue();

    T getRawValue();

    boolean isStartOfTime();

    Date getStartDateTime();

    long getStartDateTimeInMillis();

    boolean isEndOfTime();

    Date getEndDateTime();

    long getEndDateTimeInMillis();

    Calendar getStart();

    Calendar getEnd();
}
