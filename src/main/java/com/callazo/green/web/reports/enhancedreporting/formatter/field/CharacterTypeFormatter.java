/*
 * Builds a column's text by concatenating its data fields in order. Constant fields are appended
 * verbatim, non-span-list fields are read by XPath relative to the item, and span-list fields are
 * skipped. The result is discarded to "" unless at least one looked-up field had non-blank text or
 * carried an "error-id" attribute.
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

public class CharacterTypeFormatter extends AbstractTypeFormatter {
    public CharacterTypeFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";
        boolean hasContent = false;
        Iterator iter = currColumn.getDsFields().iterator();
        while(iter.hasNext()){
            Field nextField = (Field)iter.next();
            // Constants never set hasContent. For example, the fields "(", an empty value and ")"
            // build "()", which is then replaced by "".
            if(nextField.isConstant()){
                retVal += nextField.getValue();
                continue;
            }
            if(!nextField.isASpanList()){
                Element fieldValueElement = (Element)nextField.getFieldXpath().selectSingleNode(listItemNode);
                if(fieldValueElement !=  null){
                    // The looked-up text is appended untrimmed, so surrounding whitespace is kept
                    // in the result.
                    String fieldString = fieldValueElement.getText();
                    if(fieldString.trim().length() > 0)
                        hasContent = true;
                    else if(fieldValueElement.getAttributeValue("error-id") != null){
                        hasContent = true;
                        fieldString = "?";
                    }
                    retVal += fieldString;
                }
            }
        }
        if(!hasContent)
            retVal = "";
        return retVal;
    }
}
