/*
 * Builds and caches one header formatter for each distinct formatter id found in the layout's
 * columns, then hands them out by id. Columns that share an id share one formatter instance. An id
 * with no formatter falls back to a plain label formatter, and getMaxRequiredRows tells callers
 * how many header rows the tallest cached formatter needs.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HeaderFormatterFactory
{
    protected Map headerFormatters;
    private HeaderFormatter implicitHeaderFormatter;
    private DatasourceLayout layout;

    public HeaderFormatter getHeaderFormatter(String headerFormatterName)
    {
        HeaderFormatter formatter = (HeaderFormatter) headerFormatters.get(headerFormatterName);
        // An id that was not registered at construction returns the fallback formatter, so callers
        // never receive null.
        if ( formatter == null )   return implicitHeaderFormatter;
        return formatter;
    }

    public HeaderFormatterFactory(Renderer renderer, DatasourceLayout layout) throws CoreNotFoundException
    {
        this.layout = layout;
        headerFormatters = new HashMap();
        String formatterId;
        for (int i=0; i < layout.getColumnCount(); i++)
        {
            // Each column's id must be non-null, because equals is called on it below.
            formatterId =  layout.getReportColumn(i).getHeaderFormatter();
            if (!headerFormatters.containsKey(formatterId))
            {
                HeaderFormatter formatter;
                // Only "effectiveSchedHeader" selects the schedule formatter, while "label" and
                // every other id get a plain label formatter.
                if (formatterId.equals("label"))        formatter = new SimpleLabelHeaderFormatter(renderer,layout);
                else if (formatterId.equals("effectiveSchedHeader"))   formatter = new EffectiveScheduleHeaderFormatter(renderer,layout);
                else formatter = new SimpleLabelHeaderFormatter(renderer,layout);
                formatter.setMyCreator(this);
                headerFormatters.put(formatterId, formatter);
            }
        }
        // The fallback is created separately and never put in the map, so getMaxRequiredRows does
        // not count it.
        implicitHeaderFormatter = new SimpleLabelHeaderFormatter(renderer,layout);
    }

    public int getMaxRequiredRows()
    {
        // The count starts at zero, so a layout with no columns yields 0.
        int maxRequiredRows = 0;
        Iterator iter = headerFormatters.values().iterator();
        HeaderFormatter formatter;
        while (iter.hasNext())
        {
            formatter = (HeaderFormatter) iter.next();

            if (formatter.getRequiredRows()>maxRequiredRows)
                maxRequiredRows=formatter.getRequiredRows();
        }
        return maxRequiredRows;
    }
}
