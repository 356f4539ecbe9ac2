package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.report.layout.attributes.ReportAttributes;

/**
 * Custom class that is used to create a container for
 * attributes that control the display of a table.
 * Tables have no borders, cell spacing or cell padding by default.
 */
public class DefaultTableAttributes extends ReportAttributes
{
    public DefaultTableAttributes()
    {
        // Both constructors must call init() so the no-border, no-spacing defaults apply
        // regardless of container id.
        super();
        init();
    }

    public DefaultTableAttributes(String containerId)
    {
        super(containerId);
        init();
    }

    private void init()
    {
        // Each side is set to zero before the uniform width; the integers name individual sides as
        // ReportAttributes defines them.
        setBorderStyle("none");
        setBorderWidth(3, 0);
        setBorderWidth(4, 0);
        setBorderWidth(1, 0);
        setBorderWidth(2, 0);
        // The uniform width is applied after the per-side widths, so every border ends at zero.
        setBorderWidth(0); //uniform
        setTableCellSpacing(0);
        setTableCellPadding(0);
    }
}
