/*
 * Sets up header-cell defaults: a solid #000000 border, width 1 at border indices 2 and 3 and 0 at
 * 1 and 4, centred horizontally and aligned to the bottom.
 */
package com.callazo.green.report.layout.attributes;

public class DefaultHeaderCellAttributes extends ReportAttributes
{
    public DefaultHeaderCellAttributes()
    {
        setBorderStyle("solid");
        setBorderColor("#000000");
        setBorderWidth(3, 1);
        setBorderWidth(4, 0);
        setBorderWidth(1,0);
        setBorderWidth(2,1);
        setHorizontalAlignment("center");
        setVerticalAlignment("bottom");
    }
}
