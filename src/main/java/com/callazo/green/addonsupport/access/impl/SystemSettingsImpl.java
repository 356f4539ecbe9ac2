/*
 * Exposes system date, time, report and password-policy settings, read from SystemDateTimeHelper,
 * PasswordPolicyManager, LanguageManager and CoreDataSession. Most values are fetched on first
 * call and cached in fields for the life of the instance, so that instance does not see later
 * changes to the underlying settings. Lockout, leading-zero and report-config values are read on
 * each call. Report patterns are built from the date style and the leading-zeros flag and use the
 * system locale.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.SystemSettings;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.utility.SystemDateTimeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jetbrains.annotations.NotNull;

public class SystemSettingsImpl implements SystemSettings{
    /**
     * Boxed types let null mean "not loaded yet".
     */
    private Boolean uses12HourTimeFormat;
    private Integer dateFormat;

    private DateFormat systemDateFormat;
    private DateFormat systemDateTimeFormat;
    private DateFormat systemTimeFormat;

    private DateFormat reportDateAndTimeFormat;
    private DateFormat reportDateFormat;
    private DateFormat reportTimeFormat;

    public DateFormatStyle getDateFormatStyle() {
        if (dateFormat == null){
            dateFormat = SystemDateTimeHelper.getDateFormat();
        }
        // Code 1 maps to month-first and 2 to day-first; every other value, including 0, falls
        // back to year-first.
        switch (dateFormat){
            case 1:
                return SystemSettings.DateFormatStyle.MM_DD_YYYY;
            case 2:
                return SystemSettings.DateFormatStyle.DD_MM_YYYY;
            default:
                return DateFormatStyle.YYYY_MM_DD;
        }


    }

    public DateFormat getSystemDateFormat() {
        if (systemDateFormat == null){
            systemDateFormat = SystemDateTimeHelper.getSystemDateOnlyNumericFormat();
        }

        return systemDateFormat;
    }

    public DateFormat getSystemDateTimeFormat() {
        if (systemDateTimeFormat == null){
            systemDateTimeFormat = SystemDateTimeHelper.getSystemDateNumericFormat();
        }

        return systemDateTimeFormat;
    }

    public DateFormat getSystemTimeFormat() {
        if (systemTimeFormat == null){
            // Built without a locale argument, so it uses the JVM default locale, unlike the
            // report formats, which use the system locale.
            systemTimeFormat = new SimpleDateFormat(SystemDateTimeHelper.getTimeFormatString());
        }

        return systemTimeFormat;
    }

    public boolean uses12hourClock() {
        if (uses12HourTimeFormat == null) {
            uses12HourTimeFormat = SystemDateTimeHelper.uses12HourTimeFormat();
        }
        return uses12HourTimeFormat;
    }

    public int getLockoutThreshhold() {
        return PasswordPolicyManager.getInstance().getLockoutThreshhold();
    }

    public boolean useLeadingZeroesForReportDateTime() {
        return SystemDateTimeHelper.isLeadingZeroesNeeded();
    }

    private String getReportDateFormatString() {
        DateFormatStyle dateFormatStyle = getDateFormatStyle();
        boolean use_leading_zeros = useLeadingZeroesForReportDateTime();
        String dateFormatString;
        // For example, DD_MM_YYYY with leading zeros gives "dd/MM/yyyy" and without them
        // "d/M/yyyy"; any other style gets the year-first patterns.
        switch (dateFormatStyle) {
            case MM_DD_YYYY:
                dateFormatString = (use_leading_zeros ? "MM/dd/yyyy" :  "M/d/yyyy");
                break;
            case DD_MM_YYYY:
                dateFormatString = (use_leading_zeros ? "dd/MM/yyyy" :  "d/M/yyyy");
                break;

            default:
                dateFormatString = (use_leading_zeros ? "yyyy/MM/dd" :  "yyyy/M/d");
        }
        return dateFormatString;
    }

    public DateFormat getReportDateFormat() {
        // The pattern is taken once; a later change to the leading-zeros flag does not reach a
        // format that is already cached.
        if (reportDateFormat  == null) {
            reportDateFormat = new SimpleDateFormat(getReportDateFormatString(), LanguageManager.getSystemLocale());
        }
        return reportDateFormat;
    }

    public DateFormat getReportTimeFormat() {
        if (reportTimeFormat == null) {
            reportTimeFormat = new SimpleDateFormat(getReportTimeFormatString(), LanguageManager.getSystemLocale());
        }
        return reportTimeFormat;
    }

    @NotNull
    private String getReportTimeFormatString() {
        return SystemDateTimeHelper.getReportTimeFormatString();
    }

    public DateFormat getReportDateAndTimeFormat() {
        if (reportDateAndTimeFormat == null) {
            // Date and time patterns are joined with a single space, for example "M/d/yyyy"
            // followed by the report time pattern.
            reportDateAndTimeFormat = new SimpleDateFormat(getReportDateFormatString() + " " + getReportTimeFormatString(), LanguageManager.getSystemLocale());
        }
        return reportDateAndTimeFormat;
    }

    public String getDefaultValueForReportBlankField(){
        try {
            // On success the stored value is returned as it is; only a CJException leads to the
            // "-" fallback.
            String defaultValue = CoreDataSession.getAttribute(
                    "/trees/config/system/reports_defaultvalue_for_empty_field", CoreNode.VALUE);
            return defaultValue;
        } catch (CJException e) {
            // if error, just return something for it
        }
        return "-";
    }

    public ReportDateTimeDisplay getReportDateTimeDisplay(){
        try {
            // The value 1 is also the fallback passed to the lookup; 1 selects a single column and
            // any other number selects separate columns.
            int value = CoreDataSession.getIntAttribute(
                    "/trees/config/system/reports_date_and_time", CoreNode.VALUE, 1);
            return (value == 1) ? ReportDateTimeDisplay.SINGLE_COLUMN : ReportDateTimeDisplay.SEPARATE_COLUMN;
        } catch (CJException e) {
            // if error, just return something for it
        }
        // Lookup errors give the same result as the value 1.
        return ReportDateTimeDisplay.SINGLE_COLUMN;
    }
}
