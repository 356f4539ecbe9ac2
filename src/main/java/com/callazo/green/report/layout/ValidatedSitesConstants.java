/*
 * Holds the string names of control-bundle tags used as placeholders for parameter values on a
 * validated site. The class has only public static final String fields, so callers read these
 * constants rather than repeating the literals.
 */
package com.callazo.green.report.layout;

/*
 * Used as placeholder names for parameter values on validated site
 */
public class ValidatedSitesConstants
{
    //Tag names from control bundle
    public final static String CONTINUOUS_DATE_SELECTED = "continuous_date_selected";
    public final static String CONTINUOUS_DATETIME_SELECTED = "continuous_datetime_selected";
    public final static String SHIFT_REPORT_SELECTED = "shift_report_selected";
    public final static String UNRESTRICTED_SELECTED = "unrestricted_selected";
    public final static String START_TIME = "start_time";
    public final static String END_TIME = "end_time";
    public final static String SHIFT_START_TIME = "shift_start_time";
    public final static String SHIFT_END_TIME = "shift_end_time";
    public final static String LOCATION = "location";
    public final static String INTERVAL = "interval";
    /**
     * Unlike most names here, this value is camelCase and the next one has no underscore, so any
     * tag or key matched against them must use exactly these spellings.
     */
    public final static String INTERVAL_TYPE = "intervalType";
    public final static String INCLUDE_CURRENT = "includecurrent";
    public final static String SCHEDULE_LIST = "schedule_list";

    public final static String SCH_SELECTED = "sch_selected";
}
