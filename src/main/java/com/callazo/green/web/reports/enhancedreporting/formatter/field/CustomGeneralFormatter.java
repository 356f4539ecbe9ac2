package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Custom field formatter for converting a field value to a text string.  The field value may be
 * in the form of a datetime node (XML) or a generic field value represented by a single text child.  If
 * it is a generic value does it represent generic text, a number or a boolean.
 *
 */
public class CustomGeneralFormatter extends AbstractTypeFormatter{
    private final static CJTrace trace = new CJTrace(CustomGeneralFormatter.class);
    private DateTimeFormatter dateTimeFormatter;
    private CustomNumberFormatter numberFormatter;

    /**
     * Constructs a CustomGeneralFormatter using the report context
     *
     * @param rptContext the report context.
     */
    public CustomGeneralFormatter(ReportContext rptContext) {
        super(rptContext);
        dateTimeFormatter = new DateTimeFormatter(rptContext);
        numberFormatter = new CustomNumberFormatter(rptContext);
    }

    /**
     * Gets the string representation of the field that has no type information.  It determines the type and
     * calls other more specific field formatters if needed.
     *
     * @param listItemNode the data in xml form.
     * @param renderer the renderer for the output
     * @param currColumn the column for the field.
     *
     * @return the value
     * @throws JDOMException if there is an xml problem
     * @throws com.callazo.green.common.CJException if there is a Green CJ problem
     */
    @Override
    public String format( Element listItemNode,  Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{
        String retVal = "";
        // Only the first data-source field of the column is formatted.
        Field field =  (Field) currColumn.getDsFields().get(0);
        if(field != null){
            Element fieldValueElement =  (Element)field.getFieldXpath().selectSingleNode(listItemNode);
            if(fieldValueElement != null){
                retVal = formatString(fieldValueElement,currColumn);
            }
        }
        // Returns an empty string when the field or its node is missing.
        return retVal;
    }

    /**
     * Formats the value into a string
     *
     * @param fieldValueElement the value contained in an element
     * @param currColumn the column for the field.
     *
     * @return the string representation of the value
     */
    public String formatString(Element fieldValueElement, ReportColumn currColumn){
        // "?" is what a boolean node shows when its text is neither "true" nor "false".
        String retVal="?";
        String nodeType  = fieldValueElement.getName();
        if(nodeType.equals("boolean")){
            String value = fieldValueElement.getTextTrim();
            if(value.equals("true")){
                retVal=langResource.lookup("True");
            }else if(value.equals("false")){
                retVal=langResource.lookup("False");
            }
        }else if(nodeType.equals("datetime")){
            retVal = dateTimeFormatter.formatString(fieldValueElement, currColumn);
        }else if(nodeType.equals("sample")){
            // A sample is formatted recursively, so its value child may itself be a boolean, real,
            // datetime or plain text node.
            Element valueElement = findNamedChild(fieldValueElement, "value");
            if(valueElement != null){
                retVal = formatString(valueElement, currColumn);
            }else{
                // A sample with no value child keeps "?" as its text, and the time suffix may
                // still be added to it.
                if(trace.general){
                    trace.error("sample element does not have child with attribute value");
                }
            }
            Element datetimeElement = findNamedChild(fieldValueElement, "time");
            if( datetimeElement != null){
                String dateTime = formatString(datetimeElement, currColumn);
                // The time suffix is added only when the datetime formats to non-empty text.
                if(dateTime.length() > 0){
                    retVal += " " + langResource.lookup("value_time_separator") + " " + dateTime;
                }
            }
        } else if(nodeType.equals("real")){
            // Reals found here always show one digit after the decimal point, for example "72.456"
            // becomes "72.5".
            retVal = numberFormatter.formatString(fieldValueElement.getTextTrim(), 1);//one digit after the decimal point
        }else{
            retVal = fieldValueElement.getTextTrim();
        }
        return retVal;
   }

}
