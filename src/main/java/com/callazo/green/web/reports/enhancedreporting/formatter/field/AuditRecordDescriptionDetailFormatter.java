/*
 * Renders a column's "description" and "detail" fields as rows of a one-column, full-width,
 * fixed-layout table. Fields are visited in the column's defined order. Fields without an XPath,
 * fields with other names and fields whose node is missing add nothing. The description becomes
 * one row, while the detail text is split into one row per line. The method returns
 * TypeFormatterManager.noValue.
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

public class AuditRecordDescriptionDetailFormatter extends AbstractTypeFormatter {
    public AuditRecordDescriptionDetailFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";
        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});

        // The order of the data fields sets the row order, so a "detail" field listed before
        // "description" is printed first.
        Iterator iter = currColumn.getDsFields().iterator();
        while (iter.hasNext()) {
            Field nextField = (Field) iter.next();
            if (nextField.getFieldXpath() != null) {
                Element fieldValueElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
                // Top alignment keeps multi-line cells lined up at the top of each row.
                ReportAttributes cellAttributes = new BorderlessCellAttributes();
                cellAttributes.setVerticalAlignment("top");

                if (fieldValueElement != null) {
                    if (nextField.getName().equals("description")) {
                        renderer.openRow();
                        renderer.openCell(cellAttributes);
                        // The description text is used untrimmed, as a single paragraph.
                        renderer.addParagraph(currColumn.getCellFontAttributes(), fieldValueElement.getText());
                        renderer.closeCell();
                        renderer.closeRow();
                    } else if (nextField.getName().equals("detail")) {
                        String completeDetail = fieldValueElement.getText();
                        // The split uses the JVM's line separator as a regex, so on a platform
                        // whose separator is "\r\n", text with bare "\n" breaks stays on one row.
                        // Trailing empty pieces are dropped by String.split, and an empty detail
                        // still gives one empty row, because "".split returns a one-element array.
                        String[] detailArray = completeDetail.split(System.getProperty("line.separator"));
                        for (int i = 0; i < detailArray.length; i++) {
                            renderer.openRow();
                            renderer.openCell(cellAttributes);
                            renderer.addParagraph(currColumn.getCellFontAttributes(), detailArray[i]);
                            renderer.closeCell();
                            renderer.closeRow();
                        }
                    }
                }
            }
        }
        // Closes the table even when no field matched, so the result can be an empty table.
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }
}
