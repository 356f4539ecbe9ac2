/*
 * Renders a column's design-flows list as a nested two-column table written directly to the
 * renderer. Each list item becomes one row, with its condition on the left and its value on the
 * right. Table, row and cell open and close calls are strictly paired, so the renderer's nesting
 * stays balanced. Because the output goes to the renderer rather than into a string, format
 * returns TypeFormatterManager.noValue.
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

public class DesignFlowsFormatter extends AbstractTypeFormatter {
    public DesignFlowsFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        String retVal = "";

        List transitionItemList = TypeFormatterManager.getListItems("design-flows", listItemNode );

        // Create two inner columns, each taking an equal share of available space.
        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        // Both inner columns get the same "1"/"*" width metric, so they share the space equally.
        renderer.openTable(tableAttrs, new ColumnWidthMetric[] {new ColumnWidthMetric("1", "*"), new ColumnWidthMetric("1", "*")});

        for (Iterator iterator = transitionItemList.iterator(); iterator.hasNext();) {
            renderer.openRow(); // of inner table
            Element listItem = (Element) iterator.next();

            ReportAttributes cellAttributes = new DefaultCellAttributes();
            // Only cells in the last row get this border setting, and the left cell inherits it
            // through the copy below.
            if (!iterator.hasNext()) {
                cellAttributes.setBorderWidth(2, 1);
            }

            // The left cell works on a copy, so its own border change does not leak into the right
            // cell's attributes.
            ReportAttributes leftCellAttributes = new ReportAttributes(cellAttributes);
            leftCellAttributes.setBorderWidth(3, 0);

            renderer.openCell(leftCellAttributes); // inner table

            Element conditionField = (Element) currColumn.getColumnFieldXpath("condition").selectSingleNode(listItem);
            // A missing condition or value element yields an empty paragraph, so every row still
            // has both cells; retVal is reused only as scratch text.
            retVal = conditionField != null ? conditionField.getText() : "";

            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell(); // inner table

            renderer.openCell(cellAttributes); // inner table

            Element measuredField = (Element) currColumn.getColumnFieldXpath("value").selectSingleNode(listItem);
            retVal = measuredField != null ? measuredField.getText() : "";

            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
            renderer.closeCell(); // inner table
            renderer.closeRow(); // inner table
        }

        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

}
