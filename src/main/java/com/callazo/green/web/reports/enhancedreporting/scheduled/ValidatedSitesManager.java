package com.callazo.green.web.reports.enhancedreporting.scheduled;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ValidatedSitesConstants;
import com.callazo.green.web.reports.enhancedreporting.util.ReportDates;
import com.callazo.green.web.reports.enhancedreporting.util.TimeCalculator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings of a scheduled (life sciences, "validated sites") report run, read from the report's
 * parameters node (names in ValidatedSitesConstants): which time range was chosen (sch_selected:
 * unrestricted, continuous date, continuous date and time, shift), the interval (a count of
 * intervalType units: day, week, month, year) ending with the current one when includecurrent is
 * set or with the previous one otherwise, and the start and end times of day.
 */
public class ValidatedSitesManager
{
    private static final CJTrace trace = new CJTrace(ValidatedSitesManager.class);
    /** Format of TimeCalculator's start and end times. */
    static final String TIME_CALCULATOR_FORMAT = "yyyy/MM/dd HH:mm:ss zzz";

    private final boolean scheduled;
    private final String treePath;
    private final CoreNode parametersNode;

    public ValidatedSitesManager(boolean scheduled, String treePath, CoreNode parametersNode)
    {
        this.scheduled = scheduled;
        this.treePath = treePath;
        this.parametersNode = parametersNode;
    }

    public boolean isScheduled()
    {
        return scheduled;
    }

    /**
     * @return the tree location the report runs at
     */
    public String getTreePath()
    {
        return treePath;
    }

    /**
     * @return whether the parameters carry a scheduled time range choice
     */
    public boolean hasScheduleParamNode()
    {
        // A null parameters node counts as having no schedule.
        return parametersNode != null && parametersNode.hasChild(ValidatedSitesConstants.SCH_SELECTED);
    }

    /**
     * Maps sch_selected values 0 to 3 to the selector names; anything else gives "".
     */
    public String getSelectedType()
    {
        try
        {
            // A missing child, a node of another type or a null parameters node all end in the
            // catch and give "".
            CoreEnumeratedNode selector = (CoreEnumeratedNode) parametersNode.getChild(ValidatedSitesConstants.SCH_SELECTED);
            switch (selector.getValue())
            {
                case 0:
                    return ValidatedSitesConstants.UNRESTRICTED_SELECTED;
                case 1:
                    return ValidatedSitesConstants.CONTINUOUS_DATE_SELECTED;
                case 2:
                    return ValidatedSitesConstants.CONTINUOUS_DATETIME_SELECTED;
                case 3:
                    return ValidatedSitesConstants.SHIFT_REPORT_SELECTED;
                default:
                    return "";
            }
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * @return the number of interval units covered (at least 1)
     */
    public int getInterval()
    {
        try
        {
            // For example, "3" gives 3, while " 0 ", "-2", "abc" and "" all give 1.
            return Math.max(1, Integer.parseInt(getParameter(ValidatedSitesConstants.INTERVAL).trim()));
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    /**
     * @return the interval unit: day, week, month or year (day when not set)
     */
    public String getIntervalType()
    {
        // Case and surrounding spaces are ignored, so " Month" gives "month". An unknown unit
        // falls back to day.
        String type = getParameter(ValidatedSitesConstants.INTERVAL_TYPE).trim().toLowerCase();
        switch (type)
        {
            case "week":
            case "month":
            case "year":
                return type;
            default:
                return "day";
        }
    }

    public boolean isIncludeCurrent()
    {
        try
        {
            // A boolean node gives its value. Any other node counts as true only for "true" (in
            // any case) or "1". Any failure reading it gives false.
            CoreNode node = parametersNode.getChild(ValidatedSitesConstants.INCLUDE_CURRENT);
            if (node instanceof CoreBooleanNode)
                return ((CoreBooleanNode) node).getValue();
            return "true".equalsIgnoreCase(node.getValueString()) || "1".equals(node.getValueString());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * @return the start time of day of the chosen range ("" for the default)
     */
    public String getStartTime()
    {
        String type = getSelectedType();
        // Shift ranges read their own start parameter and date-and-time ranges read the general
        // one. Other choices return "", which means the default.
        if (ValidatedSitesConstants.SHIFT_REPORT_SELECTED.equals(type))
            return getParameter(ValidatedSitesConstants.SHIFT_START_TIME);
        if (ValidatedSitesConstants.CONTINUOUS_DATETIME_SELECTED.equals(type))
            return getParameter(ValidatedSitesConstants.START_TIME);
        return "";
    }

    /**
     * @return the end time of day of the chosen range ("" for the default)
     */
    public String getEndTime()
    {
        String type = getSelectedType();
        if (ValidatedSitesConstants.SHIFT_REPORT_SELECTED.equals(type))
            return getParameter(ValidatedSitesConstants.SHIFT_END_TIME);
        if (ValidatedSitesConstants.CONTINUOUS_DATETIME_SELECTED.equals(type))
            return getParameter(ValidatedSitesConstants.END_TIME);
        return "";
    }

    /**
     * The first period starts interval units back (counting the current one when it is included);
     * the last period is the current one when included, else the previous one.
     */
    public TimeCalculator getStartCalculator()
    {
        // For example, with 3 weeks and the current week included, the offsets are -2 to 0.
        // Without the current week they are -3 to -1.
        int back = isIncludeCurrent() ? getInterval() - 1 : getInterval();
        return new TimeCalculator(getIntervalType(), Integer.toString(-back));
    }

    public TimeCalculator getEndCalculator()
    {
        return new TimeCalculator(getIntervalType(), isIncludeCurrent() ? "0" : "-1");
    }

    /**
     * @return the dates the scheduled run covers
     */
    public ReportDates getReportDates()
    {
        // A new parser is made on each call because SimpleDateFormat keeps state while parsing.
        SimpleDateFormat parser = new SimpleDateFormat(TIME_CALCULATOR_FORMAT);
        Date start = null;
        Date end = null;
        // A parse failure is only traced. If the start fails, the end is not parsed either, and
        // any unparsed date stays null and shows as "".
        try
        {
            start = parser.parse(getStartCalculator().getStartTime());
            end = parser.parse(getEndCalculator().getEndTime());
        }
        catch (ParseException e)
        {
            trace.error("Cannot compute the scheduled report dates", e);
        }
        return new ReportDates(start, end, getStartTime(), getEndTime());
    }

    /**
     * A null node, a missing child, a null value or a read error all give "", so callers can trim
     * and test isEmpty without checks.
     */
    private String getParameter(String name)
    {
        try
        {
            if (parametersNode == null || !parametersNode.hasChild(name))
                return "";
            String value = parametersNode.getChild(name).getValueString();
            return value == null ? "" : value;
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
