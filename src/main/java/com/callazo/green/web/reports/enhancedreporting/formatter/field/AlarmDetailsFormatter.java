/*
 * Renders the cell as a nested borderless, full-width, fixed-layout table with one star-width
 * column. The table holds at most one row, which carries the trimmed text of the item's
 * "long-text" field. The static addDetailRow writes that row, and AlarmDurationFormatter calls it
 * too, so its open/close sequence is shared by both classes. format writes everything through the
 * renderer and returns TypeFormatterManager.noValue instead of text.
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

public class AlarmDetailsFormatter extends AbstractTypeFormatter{
    public AlarmDetailsFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{

        // Built from the column's cell font attributes and used for the paragraph inside the
        // detail row.
        ReportAttributes cellFontAttributes = new ReportAttributes(currColumn.getCellFontAttributes());

        // The XPath is evaluated relative to this list item; null means the item has no such node.
        Element shortTextField = (Element)currColumn.getColumnFieldXpath("long-text").selectSingleNode(listItemNode);

        // Zero spacing and padding with no border, so the nested table adds no visible frame or
        // gap inside the outer cell.
        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(0);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
        tableAttrs.setBorderStyle("none");

        // create a table
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{
                new ColumnWidthMetric("1", "*")});
        // When the field is absent, no row is written, but the table is still opened and closed,
        // leaving an empty table.
        if(shortTextField != null)
            addDetailRow(shortTextField.getTextTrim(), cellFontAttributes, renderer, createCellLeftAttributes());
        // Must pair with openTable above whether or not a row was added.
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * Opens row, cell and paragraph in that order and closes them in reverse, so the caller must
     * already have an open table. The content goes in as a single text run, with no line
     * splitting.
     */
    public static void addDetailRow(String content, ReportAttributes fontAttributes, Renderer renderer, ReportAttributes cellAttributes) throws CJException {
        // write a single-cell row holding the content
        renderer.openRow();
        renderer.openCell(cellAttributes);
        renderer.openParagraph(fontAttributes);
        renderer.addText(content);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * A new attribute object is built on each call, giving each row its own borderless cell with
     * left and top alignment.
     */
    private static ReportAttributes createCellLeftAttributes() {
        ReportAttributes reportAttributes = new BorderlessCellAttributes();
        reportAttributes.setHorizontalAlignment("left");
        reportAttributes.setVerticalAlignment("top");
        return reportAttributes;
    }

}
