/*
 * Renders a schedule description cell straight into the renderer and returns
 * TypeFormatterManager.noValue instead of text. Each data field of the column whose XPath matches
 * the list item adds one paragraph, in field order, and then the EffectiveScheduleFormatter held
 * by the instance appends its own output for the same item.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ScheduleDescriptionTypeFormatter extends AbstractTypeFormatter {

    EffectiveScheduleFormatter transitionFormatter;

    public ScheduleDescriptionTypeFormatter(ReportContext rptContext) {
        super(rptContext);
        // Built once with the same report context and reused for every row this formatter handles.
        transitionFormatter = new EffectiveScheduleFormatter(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        Iterator iterator = currColumn.getDsFields().iterator();
        while (iterator.hasNext()) {
            Field nextField = (Field) iterator.next();
            Element textValElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
            // Fields with no matching element are skipped, so they leave no empty paragraph.
            if (textValElement != null) {
                renderer.addParagraph(currColumn.getCellFontAttributes(), textValElement.getText());
            }

        }
        // Runs after the loop so its content follows the description paragraphs; its return value
        // is dropped, so its output appears only through the renderer.
        transitionFormatter.format(listItemNode, renderer, currColumn);
        return TypeFormatterManager.noValue;

    }
}
