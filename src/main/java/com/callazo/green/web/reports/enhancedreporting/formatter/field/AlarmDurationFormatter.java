/*
 * Renders the cell as a nested one-column, full-width, fixed-layout table holding at most one row
 * with the trimmed text of the item's "duration" field. Unlike AlarmDetailsFormatter, it uses cell
 * padding 1 and sets no border style on the table. The row is written through
 * AlarmDetailsFormatter.addDetailRow, so both formatters produce the same row structure, and the
 * method returns TypeFormatterManager.noValue.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AlarmDurationFormatter extends AbstractTypeFormatter{
    public AlarmDurationFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{
        // Looked up relative to the list item; a null result means no row is written.
        Element durationField = (Element)currColumn.getColumnFieldXpath("duration").selectSingleNode(listItemNode);

        // Padding of 1 leaves a small gap around the duration text, unlike the zero padding in the
        // details formatter.
        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
       
        //Create a single-column table
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});

        // Font attributes built from the column's settings and applied to the paragraph in the
        // row.
        ReportAttributes cellFontAttributes = new ReportAttributes(currColumn.getCellFontAttributes());

        // Only a present element yields a row; whitespace-only text still produces a row with
        // empty content after trimming.
        if(durationField != null)
            AlarmDetailsFormatter.addDetailRow(durationField.getTextTrim(), cellFontAttributes, renderer, createCellLeftAttributes());

        // Closes the table even when it is empty, keeping openTable and closeTable paired.
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * Creates left/top-aligned borderless cell attributes anew for each row.
     */
    private static ReportAttributes createCellLeftAttributes() {
        ReportAttributes reportAttributes = new BorderlessCellAttributes();
        reportAttributes.setHorizontalAlignment("left");
        reportAttributes.setVerticalAlignment("top");
        return reportAttributes;
    }

}
