package com.callazo.green.addonsupport.access;

import java.text.DateFormat;

/**
 * The system-wide settings: date and time formats, report formats, lockout threshold.
 */
public interface SystemSettings {
    /**
     * The order of day, month and year in the system date format.
     */
    enum DateFormatStyle {
        YYYY_MM_DD,
        MM_DD_YYYY,
        DD_MM_YYYY
    }

    /**
     * Whether reports show date and time in one column or in separate columns.
     */
    enum ReportDateTimeDisplay {
        SINGLE_COLUMN,
        SEPARATE_COLUMN
    }

    /**
     * DateFormat is not thread-safe; do not share a returned instance across threads.
     */
    DateFormat getSystemDateTimeFormat();

    String getDefaultValueForReportBlankField();

    /**
     * Tells whether getReportDateAndTimeFormat or the separate date and time formats apply.
     */
    ReportDateTimeDisplay getReportDateTimeDisplay();

    DateFormat getReportDateAndTimeFormat();

    DateFormat getReportDateFormat();

    DateFormat getReportTimeFormat();

    boolean useLeadingZeroesForReportDateTime();
}
