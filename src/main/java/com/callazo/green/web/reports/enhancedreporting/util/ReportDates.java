package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.addonsupport.access.SystemSettingsFactory;

import java.text.DateFormat;
import java.util.Date;

/**
 * The date range a scheduled report covers: the first and last day (shown in the system's report
 * date format) and the times of day it starts and ends ("" when the default applies).
 */
public class ReportDates
{
    private final Date startDate;
    private final Date endDate;
    private final String startTime;
    private final String endTime;

    public ReportDates(Date startDate, Date endDate, String startTime, String endTime)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        // Times are kept as "" rather than null, so callers can test isEmpty directly.
        this.startTime = startTime == null ? "" : startTime;
        this.endTime = endTime == null ? "" : endTime;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public String getStartDateString()
    {
        return format(startDate);
    }

    public String getEndDateString()
    {
        return format(endDate);
    }

    /**
     * @return the start time of day, e.g. "7:00:00:00", or "" for the default
     */
    public String getStartTime()
    {
        return startTime;
    }

    /**
     * @return the end time of day, or "" for the default
     */
    public String getEndTime()
    {
        return endTime;
    }

    private static String format(Date date)
    {
        // A date that could not be computed shows as "".
        if (date == null)
            return "";
        // The format is taken from the system settings on every call rather than kept.
        DateFormat dateFormat = SystemSettingsFactory.newSystemSettings().getReportDateFormat();
        return dateFormat.format(date);
    }
}
