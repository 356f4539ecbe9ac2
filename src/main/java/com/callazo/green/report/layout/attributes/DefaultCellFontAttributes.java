package com.callazo.green.report.layout.attributes;

/**
 * Font attributes of a table cell before any change: normal weight and style (the family, size
 * and color come from the report's default font).
 */
public class DefaultCellFontAttributes extends ReportAttributes
{
    public DefaultCellFontAttributes()
    {
        // Both values are stored as styles, so they always appear in the cell's style output.
        setFontWeight("normal");
        setFontStyle("normal");
    }
}
