/*
 * Sets up body-cell defaults: a solid #000000 border, width 1 at border indices 1 and 3 and 0 at 2
 * and 4, aligned left and top.
 */
package com.callazo.green.report.layout.attributes;

public class DefaultCellAttributes extends ReportAttributes
{
    public DefaultCellAttributes()
    {
        setBorderStyle("solid");
        setBorderColor("#000000");
        setBorderWidth(3, 1);
        setBorderWidth(4,0);
        setBorderWidth(1,1);
        setBorderWidth(2,0);
        setHorizontalAlignment("left");
        setVerticalAlignment("top");
    }
}
