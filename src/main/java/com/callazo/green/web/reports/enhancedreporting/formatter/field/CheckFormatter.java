/*
 * Shows a boolean column as a check mark. Only the first data field is read. When its node text is
 * exactly "true" (case-sensitive and untrimmed), a centered size-10 check mark paragraph flagged
 * "ischeck" is written and TypeFormatterManager.noValue is returned. In every other case,
 * including a missing node, the method returns a non-breaking space as the cell text.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class CheckFormatter extends AbstractTypeFormatter {
    public CheckFormatter(ReportContext rptContext){
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // Expects the column to define at least one data field; any further fields are ignored.
        Field field = (Field) currColumn.getDsFields().get(0);
        XPath fieldDataXpath = field.getFieldXpath();
        Element node = (Element) (fieldDataXpath.selectSingleNode(listItemNode));
        // Text such as "TRUE" or " true" does not match and falls through to the blank cell.
        if (node != null && (node.getText().equals("true"))) {
            ReportAttributes ra = new ReportAttributes();
            ra.setFontSize(10);
            ra.stuffAttribute("ischeck", "true");
            ra.setHorizontalAlignment("center");

            renderer.addParagraph(ra, "\u2713");
            return TypeFormatterManager.noValue;
        } else {
            return "\u00A0" ;       // return a non-breaking space
        }
    }

}
