/*
 * Turns the trimmed text of the column's first data field into a localized validity label. "true"
 * gives the "No_Error" lookup, "false" gives the "Error" lookup and any other text gives "?",
 * while a null field or a missing element gives an empty string.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ValidOrErrorFormatter extends AbstractTypeFormatter {

    public ValidOrErrorFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        String retVal = "";

    	// Only the first field is read, and List.get(0) throws IndexOutOfBoundsException when the
    	// column has no fields.
    	Field field = (Field) currColumn.getDsFields().get(0);
        if (field != null)
        {
	        Element validElement = (Element) field.getFieldXpath().selectSingleNode(listItemNode);
	        if (validElement != null)
	        {
	        	String validString = validElement.getTextTrim();
	            // Matching is case-sensitive after trimming, so " true " counts as true but "TRUE"
	            // falls through to "?".
	            if (validString.equals("true"))
	            {
	            	// langResource is inherited rather than declared here.
	            	retVal = langResource.lookup("No_Error");
	            }
	            else if(validString.equals("false"))
	            {
	            	retVal=langResource.lookup("Error");
	            }
	            else
	            {
	            	retVal = "?";
	            }
	        }
        }

        return retVal;
    }
}
