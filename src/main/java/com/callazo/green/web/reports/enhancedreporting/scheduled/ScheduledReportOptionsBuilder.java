package com.callazo.green.web.reports.enhancedreporting.scheduled;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ValidatedSitesConstants;
import com.callazo.green.web.reports.enhancedreporting.util.TimeCalculator;

import org.jdom.Element;

/**
 * Adds the date range of a scheduled run to a report query: an "after" and a "before" predicate on
 * the date field, built from the range ValidatedSitesManager computes. For the date and time and
 * the shift ranges the first and last day start and end at the chosen times of day. An
 * unrestricted range adds nothing.
 */
public class ScheduledReportOptionsBuilder
{
    public static final String DATE_FIELD = "date";

    /**
     * @param booleanElement the "and" element of the query's where clause
     */
    public void handleScheduledOptions(Element booleanElement, ValidatedSitesManager validatedSitesManager) throws CJException
    {
        String type = validatedSitesManager.getSelectedType();
        // An unknown or unreadable sch_selected comes back as "" and, like unrestricted, adds no
        // predicates.
        if (type.isEmpty() || ValidatedSitesConstants.UNRESTRICTED_SELECTED.equals(type))
            return;

        TimeCalculator start = validatedSitesManager.getStartCalculator();
        TimeCalculator end = validatedSitesManager.getEndCalculator();
        // Continuous date keeps the calculators' own day limits. Date-and-time and shift apply the
        // chosen times of day, and an empty time keeps the default.
        if (!ValidatedSitesConstants.CONTINUOUS_DATE_SELECTED.equals(type))
        {
            String startTime = validatedSitesManager.getStartTime();
            String endTime = validatedSitesManager.getEndTime();
            if (!startTime.isEmpty())
                start.setBeginningTimeOfDay(startTime);
            if (!endTime.isEmpty())
                end.setEndingTimeOfDay(endTime);
        }
        String startText;
        String endText;
        // Calculator failures become a CJException. Nothing has been added to the query at this
        // point, so a failure leaves it unchanged.
        try
        {
            startText = start.getStartTime();
            endText = end.getEndTime();
        }
        catch (RuntimeException e)
        {
            throw new CJException("Cannot compute the date range of the scheduled report", e);
        }

        // Both predicates go into the same "and" element, so rows must fall inside the whole
        // range.
        Element after = new Element("after");
        after.setAttribute("field", DATE_FIELD);
        after.setText(startText);
        booleanElement.addContent(after);

        Element before = new Element("before");
        before.setAttribute("field", DATE_FIELD);
        before.setText(endText);
        booleanElement.addContent(before);
    }
}
