/*
 * Base type for column-header formatters. Subclasses keep the renderer they write to and the
 * layout, report how many header rows they need, and render one column's header on each
 * formatHeader call.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

public abstract class HeaderFormatter
{
    protected DatasourceLayout layout;
    protected Renderer renderer;
    /**
     * Back-reference to the creating factory. It stays null until setMyCreator is called, which
     * the factory does right after building each formatter it stores.
     */
    protected HeaderFormatterFactory myCreator;

    protected HeaderFormatter(Renderer renderer, DatasourceLayout layout)
    {
        this.renderer = renderer;
        this.layout = layout;
    }

    public abstract int getRequiredRows();

    public abstract void formatHeader(ReportColumn column, int columnIndex,
                                      ReportAttributes headerAttributes, ColumnWidthMetric[] colWidth)
            throws CJException;

    public void setMyCreator(HeaderFormatterFactory myCreator)
    {
        this.myCreator = myCreator;
    }

}
