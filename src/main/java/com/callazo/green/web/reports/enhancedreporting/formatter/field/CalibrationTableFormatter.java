/*
 * Draws a calibration table from the item's "calibration-table" list, with one row per entry. Each
 * row has three cells: condition, measured and raw value. The column weights are 4:3:3, matching
 * the 40%/30%/30% cell widths. The final row gets different border widths from the others. Each
 * cell is written as a paragraph in the column font, and the method returns
 * TypeFormatterManager.noValue.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CalibrationTableFormatter extends AbstractTypeFormatter {
    public CalibrationTableFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";
        // The list order becomes the row order; an empty list yields a table with no rows.
        List transitionItemList = TypeFormatterManager.getListItems("calibration-table", listItemNode);

        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        // The 4:3:3 weights line up with the cell widths set below (40 + 30 + 30 = 100).
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("4", "*"), new ColumnWidthMetric("3", "*"), new ColumnWidthMetric("3", "*")});
        Iterator iterator = transitionItemList.iterator();
        while (iterator.hasNext()) {
            renderer.openRow();
            Element listItem = (Element) iterator.next();
            // New attributes are built for each row, so the last-row border setting cannot carry
            // over to earlier rows.
            ReportAttributes cellAttributes = new DefaultCellAttributes();
            cellAttributes.setWidthStyle("30%");
            // Checked after next(), so it is false only while handling the final entry; with one
            // entry, that single row gets the last-row borders.
            if (!iterator.hasNext()) {
                cellAttributes.setBorderWidth(2, 1);    // last line
            }
            // The left cell starts from the row's attributes, so it inherits the last-row border.
            // It then applies its own setBorderWidth(3, 0) and the 40% width.
            ReportAttributes leftCellAttributes = new ReportAttributes(cellAttributes);
            leftCellAttributes.setBorderWidth(3, 0);
            leftCellAttributes.setWidthStyle("40%");
            renderer.openCell(leftCellAttributes);
            Element conditionField = (Element) currColumn.getColumnFieldXpath("condition").selectSingleNode(listItem);
            // A missing field prints an empty paragraph, so the row still has all three cells.
            retVal = conditionField != null ? conditionField.getText() : "";
            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();

            renderer.openCell(cellAttributes);
            Element measuredField = (Element) currColumn.getColumnFieldXpath("measured").selectSingleNode(listItem);
            retVal = measuredField != null ? measuredField.getText() : "";
            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();

            renderer.openCell(cellAttributes);
            Element rawField = (Element) currColumn.getColumnFieldXpath("raw").selectSingleNode(listItem);
            retVal = rawField != null ? rawField.getText() : "";
            // A newline is appended to the raw value before it is written.
            retVal += "\n";
            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell();
            renderer.closeRow();
        }
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }
}
