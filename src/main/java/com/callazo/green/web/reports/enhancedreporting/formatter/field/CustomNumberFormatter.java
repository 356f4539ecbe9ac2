package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.text.NumberFormat;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Custom field formatter for converting a field value to a text string assuming that the field value is
 * in the form of a number.  This value may be contained in a text node or in a text node nested within a parent node.
 *
 */

public class CustomNumberFormatter extends AbstractTypeFormatter{
    private final static CJTrace trace = new CJTrace(CustomNumberFormatter.class);
    private DateTimeFormatter dateTimeFormatter;

    /**
     * Constructs a CustomNumberFormatter using the report context
     *
     * @param rptContex the report context.
     */
    public CustomNumberFormatter(ReportContext rptContex) {
        super(rptContex);
        dateTimeFormatter = new DateTimeFormatter(rptContex);
    }

    /**
     * Gets the number field string representation of the field adding date time information
     * if it is available.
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
                if( fieldValueElement.getName().equals("sample")){
                    Element valueElement = findNamedChild(fieldValueElement, "value");
                    if(valueElement != null){
                        // Samples use the column's digitsPastDecimal setting, unlike
                        // CustomGeneralFormatter, which always uses one digit.
                        retVal = formatString(valueElement.getTextTrim(), currColumn.getDigitsPastDecimal());
                    }else{
                        if(trace.general){
                            trace.error("sample element does not have child with attribute value");
                        }
                    }
                    Element datetimeElement = findNamedChild(fieldValueElement, "time");
                    if( datetimeElement != null){
                        String dateTime = dateTimeFormatter.formatString(datetimeElement, currColumn);
                        if(dateTime.length() > 0){
                            retVal += " " + langResource.lookup("value_time_separator") + " " + dateTime;
                        }
                    }
                }else{
                    retVal = formatString(fieldValueElement.getTextTrim(), currColumn.getDigitsPastDecimal());
                }
            }
        }
        return retVal;
    }

    /**
     * Formats the value into a number string.
     *
     * @param numberString  the value to be formatted
     * @param digitsPastDecimal the number of digits past the decimal point
     *
     * @return the string representation of the value
     */
    public String formatString(String numberString, int digitsPastDecimal){
        String retVal = "";
        // Empty input returns an empty string without trying to parse it.
        if(numberString.length() > 0){
            try{
                // Parsing into a double can lose precision on very long inputs before formatting.
                double number = Double.parseDouble(numberString);
                // A new locale-specific format is built on each call; setting both the minimum and
                // maximum digits pads or rounds to exactly digitsPastDecimal, for example 3.14159
                // with 2 gives "3.14" and 3 with 2 gives "3.00".
                NumberFormat f = NumberFormat.getInstance(locale);
                int numDigits = digitsPastDecimal;
                f.setMaximumFractionDigits(numDigits);
                f.setMinimumFractionDigits(numDigits);
                retVal = f.format(number);
            }catch(NumberFormatException ex){
              // Text that is not a number is passed through unchanged.
              retVal = numberString;
           }
        }
        return retVal;
    }
}
