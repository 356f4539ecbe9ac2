/*
 * Renders a column's transitions list as a one-column borderless table, one row per transition.
 * Each cell holds a schedule line built by formatScheduleString. The start and end times in that
 * line are formatted as hour:minute by a DateTimeFormatter created from the same report context.
 * Because the text goes to the renderer rather than into a string, format returns noValue.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class EffectiveScheduleFormatter extends AbstractTypeFormatter {

    /**
     * Built once per formatter and reused for every row, so locale and session settings are read
     * only at construction.
     */
    DateTimeFormatter timeFormatter;

    public EffectiveScheduleFormatter(ReportContext rptContext) {
        super(rptContext);
        timeFormatter = new DateTimeFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        List transitionItemList = TypeFormatterManager.getListItems("transitions", listItemNode );

        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(0);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setBorderStyle("none");

        renderer.openTable(tableAttrs, new ColumnWidthMetric[] {new ColumnWidthMetric("1", "*")});

        ReportAttributes normalCellAttributes = new BorderlessCellAttributes();
        normalCellAttributes.setBorder(2, 1, "#" + "000000");

        for (Iterator iterator = transitionItemList.iterator(); iterator.hasNext();) {
            renderer.openRow();
            Element listItem = (Element) iterator.next();
            // The children of each transition, in document order, are read as state, then optional
            // start and end.
            List fieldItems = listItem.getChildren();

            renderer.openCell(new BorderlessCellAttributes());
            renderer.addParagraph(currColumn.getCellFontAttributes(), formatScheduleString(fieldItems));
            renderer.closeCell();
            renderer.closeRow();
        }

        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * A single child is returned as trimmed state text. Three children (state, start, end) are
     * substituted in that order into the localized Effective_Schedule_Format pattern. Any other
     * count throws IllegalArgumentException.
     */
    private String formatScheduleString(List fieldItems) {
        Element stateElement = (Element) fieldItems.get(0);
        if (fieldItems.size() == 1)
            return stateElement.getTextTrim();
        if (fieldItems.size() == 3) {
            Element startElement = (Element) fieldItems.get(1);
            Element endElement = (Element) fieldItems.get(2);

            String stateString = stateElement == null ? "?" : stateElement.getTextTrim();
            // The element name is passed as the data type, so start and end may be either time or
            // datetime elements.
            String startString = startElement == null ? "?" : timeFormatter.formatString("hh:mm", startElement.getName(), startElement.getTextTrim());
            String endString   = endElement == null ? "?" : timeFormatter.formatString("hh:mm", endElement.getName(), endElement.getTextTrim());

            return langResource.lookup("Effective_Schedule_Format", new String[] {stateString, startString, endString});

        }
        throw new IllegalArgumentException("schedule transition list returned " + fieldItems.size() + " items, expecting 1 or 3");
    }

}
