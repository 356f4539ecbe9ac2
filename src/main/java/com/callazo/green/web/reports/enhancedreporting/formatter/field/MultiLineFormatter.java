package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Implementation of the Client metadata TypeFormatter interface for formatting not-list,
 * e.g. repitable elements types of network, point, geo, ...
 */
public class MultiLineFormatter extends AbstractTypeFormatter {

    public MultiLineFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    /**
     *  Format method implementation that renders the element as formatted text
     *  into the target Document.
     *
     *  @param   listItemNode  an object reference to the current datasource
     *                         element
     *  @param   renderer      the target class to receive the final formatted
     *                         text
     *  @param   currColumn    the column being formatted
     *  @return  a String that identifies a node for source XSL stylesheet field content
     */
    @Override
    public String format(Element listItemNode,
                         Renderer renderer,
                         ReportColumn currColumn) throws JDOMException, CJException {
        // Joins constants and the text of each non-span field. An element that is blank but
        // carries "error-id" adds "?". If no field had text or an error, the output is blank even
        // when constants were present.
        String content = "";
        Iterator iter = currColumn.getDsFields().iterator();
        boolean hasContent = false;
        while (iter.hasNext()) {
            Field nextField = (Field)iter.next();
            if (nextField.isConstant())
                content += nextField.getValue();
            else {
                if (!nextField.isASpanList()) {
                    Element fieldValueElement =
                        (Element)nextField.getFieldXpath().selectSingleNode(listItemNode);
                    if (fieldValueElement != null) {
                        String fieldString = fieldValueElement.getText();
                        if (fieldString.trim().length() > 0)
                            hasContent = true;
                        else if (fieldValueElement.getAttributeValue("error-id") != null) {
                            hasContent = true;
                            fieldString = "?";
                        }
                        content += fieldString;
                    }
                }
            }
        }
        // This keeps constant-only output, such as bare separators, from producing a row.
        if (!hasContent)
            content = "";
        formatString(renderer, currColumn.getCellFontAttributes(), content);
        return TypeFormatterManager.noValue;
    }


    /**
     * Writes one paragraph per line separated by "\n". ensureContent is applied to every line, so
     * empty lines still render.
     */
    public void formatString(Renderer renderer,
                             ReportAttributes attributes,
                             String content) throws CJException {
        String[] paraContent = content.split("\\n");
        for (int i=0; i<paraContent.length; i++)
            renderer.addParagraph(attributes, ensureContent(paraContent[i]));
    }
}
