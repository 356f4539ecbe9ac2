/*
 * Renders a module status cell as a one-row table: a 16px column with a color box drawn by a
 * ColorFormatter, then a wide column with the status text. The status comes from the column's
 * status field when present. Otherwise the color number decides between a fixed no-communication
 * message and the color formatter's own text. Everything is written to the renderer, so format
 * returns the no-value marker.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Description:
 * This class formats a module status field together with its color box.
 */
public class ModuleStatusAndColorFormatter extends AbstractTypeFormatter {
    /**
     * Built in the constructor and reused; it draws the color box and, when no status field
     * exists, the fallback text.
     */
    private ColorFormatter colorFormatter;

    public ModuleStatusAndColorFormatter(ReportContext rptContext) {
        super(rptContext);
        colorFormatter = new ColorFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // Points the color formatter at this formatter's current report context before it reads
        // from the item.
        colorFormatter.setRptContext(rptContext);
            ReportAttributes cellFontAttributes = currColumn.getCellFontAttributes();
            // One border-free attribute set is shared by both cells.
            ReportAttributes blankRa = new ReportAttributes(new ReportAttributes());
            blankRa.setBorderWidth(0);
            renderer.openTable(new ReportAttributes("moduleStatusAndColorFormatter"),
                               new ColumnWidthMetric[] {
                                    new ColumnWidthMetric("16", "px"),
                                    new ColumnWidthMetric("1", "*")
                               }).openRow()
                        .openCell(blankRa);
            colorFormatter.addColorBox(listItemNode, renderer, currColumn);
            renderer.closeCell();
            renderer.openCell(blankRa);
            Element statusField = (Element)currColumn.getColumnFieldXpath("status").selectSingleNode(listItemNode);
            // Default shown when the status element has no error-id and its trimmed text is empty;
            // text "  Online " would give "Online".
            String statusValue = "?";
            if (statusField != null) {
                if (statusField.getAttributeValue("error-id") != null)
                    statusValue = langResource.lookup("No_Response");
                else {
                    String statusText = statusField.getText().trim();
                    if (statusText.length() > 0)
                        statusValue = statusText;
                }
                renderer.openParagraph(currColumn.getCellFontAttributes());
                renderer.addText(statusValue);
                renderer.closeParagraph();
            }
            else {
                // Only the exact color number "15" switches to the static No_Communication text;
                // null or any other number falls back to the color formatter's text.
                String colorNumber = colorFormatter.getColorNumber(listItemNode, currColumn);
                if (colorNumber != null && colorNumber.equals("15"))
                    renderer.addParagraph(cellFontAttributes, staticTextLangResource.lookup("No_Communication"));
                else
                    colorFormatter.addColorText(listItemNode, renderer, currColumn);
            }
            renderer.closeCell()
                    .closeRow()
                    .closeTable();

            return TypeFormatterManager.noValue;
    }
}
