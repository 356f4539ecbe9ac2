/*
 * Renders a short alarm cell as a one-row, two-column table: a 16px alarm icon in the first cell
 * and, in the second, the text of every data field of the column that matches the list item,
 * joined with no separator. The renderer calls open the table, row and cell and then close them in
 * reverse order. The method returns TypeFormatterManager.noValue because the output has already
 * been written.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ShortAlarmTypeFormatter extends AbstractTypeFormatter {

    public ShortAlarmTypeFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // Starts empty, so with no matching field the text cell still gets an empty paragraph;
        // fields with the texts "High" and "Temp" give "HighTemp".
        String textVal = "";
        Iterator iterator = currColumn.getDsFields().iterator();
        while (iterator.hasNext()) {
            Field nextField = (Field) iterator.next();
            Element fieldDataElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
            if (fieldDataElement != null) {
                textVal += fieldDataElement.getText();
            }
        }
        // Borderless, centred both ways, so the icon sits in the middle of its cell.
        ReportAttributes imageCellAttributes = new BorderlessCellAttributes();
        imageCellAttributes.setHorizontalAlignment("center");
        imageCellAttributes.setVerticalAlignment("middle");
        // The first column's 16 px width matches the 16px image size set below, and the icon cell
        // is opened first so it lands in that column.
        renderer.openTable(new ReportAttributes("shortAlarmFormatter"), new ColumnWidthMetric[]{
                new ColumnWidthMetric("16", "px"),
                new ColumnWidthMetric("1", "*")}
        ).openRow();
        renderer.openCell(imageCellAttributes);
        ReportAttributes imageAttributes = new ReportAttributes();
        imageAttributes.setWidthStyle("16px");
        imageAttributes.setHeightStyle("16px");
        renderer.addImage("/_common/lvl5/graphics/event_categories/general_alarm_report.gif", imageAttributes);
        renderer.closeCell();
        renderer.openCell();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(textVal);
        renderer.closeParagraph();
        // Each close pairs with an open above, in reverse order: cell, then row, then table.
        renderer.closeCell()
                .closeRow()
                .closeTable();

        return TypeFormatterManager.noValue;
    }
}
