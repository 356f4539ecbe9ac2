/*
 * Draws a one-row table inside the current cell: a fixed 16px column holding an 11x10 lock image
 * and a star-width column holding the value as formatted by a character formatter. The whole table
 * goes straight to the renderer, so format returns the no-value marker instead of text.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Renders a value with a lock icon in front of it.
 */
public class LockedValueTypeFormatter extends AbstractTypeFormatter {
    /**
     * Created once in the constructor with the same report context and reused for every value; it
     * supplies the text shown beside the lock.
     */
    private CharacterTypeFormatter charFormatter;

    public LockedValueTypeFormatter(ReportContext rptContext) {
        super(rptContext);
        this.charFormatter = new CharacterTypeFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // The two width metrics match the two cells opened below, so the image cell has to be
        // opened before the text cell.
        renderer.openTable(new ReportAttributes("LockedValueFormatter"),
                new ColumnWidthMetric[] {
                        new ColumnWidthMetric("16", "px"),
                        new ColumnWidthMetric("1", "*")
                }).openRow();

        ReportAttributes imageCellAttributes = new BorderlessCellAttributes();
        imageCellAttributes.setHorizontalAlignment("center");
        imageCellAttributes.setVerticalAlignment("middle");

        ReportAttributes textCellAttributes = new DefaultCellAttributes();
        textCellAttributes.setBorderWidth(3, 0);
        textCellAttributes.setBorderWidth(1, 0);

        renderer.openCell(imageCellAttributes);
        ReportAttributes imageAttributes = new ReportAttributes();
        imageAttributes.setWidthStyle("11px");
        imageAttributes.setHeightStyle("10px");
        renderer.addImage("/_common/lvl5/graphics/main/locked.gif", imageAttributes);
        renderer.closeCell();
        renderer.openCell(textCellAttributes);
        renderer.openParagraph(currColumn.getCellFontAttributes());
        // The text is the character formatter's return value, wrapped in a paragraph that uses the
        // column's cell font.
        renderer.addText(charFormatter.format(listItemNode, renderer, currColumn));
        renderer.closeParagraph();
        // Closes in the reverse order of opening: cell, then row, then the table opened at the
        // top.
        renderer.closeCell().closeRow().closeTable();

        return TypeFormatterManager.noValue;
    }
}
