/*
 * Turns date, time and datetime values from a report's XML data into display strings that follow
 * the operator's locale and the session's date and time settings. The constructor builds three
 * display formatters once. format walks a column's data-source fields and concatenates their
 * output: constants as given, plain values as trimmed text, and date-like elements through
 * formatString(String, String, String). The element overload of formatString picks a date, time or
 * combined format from the column's show-date and show-time flags, and other formatters call the
 * string overload directly for hh:mm output.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DateTimeFormatter extends AbstractTypeFormatter {

    private DateFormatter dateFormatter;
    private TimeFormatter timeFormatter = new TimeFormatter();
    private TimeFormatter hourMinuteFormatter = new TimeFormatter();


    public DateTimeFormatter(ReportContext rptContext) {
        super(rptContext);

        Locale locale = rptContext.getOperator().getUserLocale();

        // Both settings fall back to 1 when the tree location cannot be resolved, so the
        // formatters can still be built without a session.
        int timeFormat = 1;
        int dateFormat = 1;
        try {
            // Both reads share one try block, so if the first throws, neither setting is taken
            // from the session.
            timeFormat = rptContext.getTreeLocationNode().getSession().getUserSession().getTimeFormat();
            dateFormat = rptContext.getTreeLocationNode().getSession().getUserSession().getDateFormat();
        } catch (InvalidLocationException e) {
            // we just need the location to get the user settings.
            // not having it should be OK.
        }

        // full time display and hour:minute display
        timeFormatter.setDisplayFormat(7, locale, timeFormat == 1);
        hourMinuteFormatter.setDisplayFormat(3, locale, timeFormat == 1);
        dateFormatter = new DateFormatter(locale, dateFormat, timeFormat);

        // Leading zeroes are a system-wide setting, read each time a formatter is constructed, and
        // applied here to the full-time and date formatters.
        if (SystemSettingsFactory.newSystemSettings().useLeadingZeroesForReportDateTime()) {
            timeFormatter.setUseLeadingZeros();
            dateFormatter.setUseLeadingZeros();
        }

    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // Text from every field of the column is appended to this string in field order.
        String retVal = "";

        Field nextField;
        for (Iterator iter = currColumn.getDsFields().iterator(); iter.hasNext();) {
            nextField = (Field) iter.next();

            // Span-list fields are skipped, and non-constant fields whose XPath matches nothing
            // add nothing to the result.
            if (nextField.isConstant()) {
                retVal += nextField.getValue();
            } else if (!nextField.isASpanList()) {
                // retrieve field value
                Element fieldValueElement = (Element) nextField.getFieldXpath().selectSingleNode(listItemNode);
                if (fieldValueElement != null) {
                    String fieldType = fieldValueElement.getName();
                    // The element name decides the handling: any name other than date, time or
                    // datetime is shown as trimmed plain text.
                    if (!fieldType.equals("date") && !fieldType.equals("time") && !fieldType.equals("datetime")) {
                        // non-date field
                        String fieldString = fieldValueElement.getTextTrim();
                        if (fieldValueElement.getAttributeValue("error-id") != null) {
                            // fields with an error are shown as unknown
                            fieldString = "?";
                        }
                        retVal += fieldString;
                    } else {
                        String dateVal = null;
                        if (fieldValueElement != null) {
                            dateVal = fieldValueElement.getTextTrim();
                        }
                        // The column's formatter string chooses the output shape, and the element
                        // name is passed as the data type so the parser matches the raw text.
                        String formatType = currColumn.getFormatter();
                        retVal += formatString(formatType, fieldType, dateVal);
                    }
                }
            }
        }

        // If no field contributed anything, an empty string is passed to the inherited
        // ensureContent.
        return ensureContent(retVal);
    }

    /**
     * Only datetime elements are formatted; any other element name yields "?". A datetime column
     * that shows neither date nor time yields an empty string. For example, a column showing time
     * only maps to format "time", which parses the time part of the datetime text.
     */
    public String formatString(Element fieldValueElement, ReportColumn currColumn) {
        String nodeType = fieldValueElement.getName();

        if (nodeType.equals("datetime")) {
            String format = null;
            if (currColumn.getFormatShowDate() && currColumn.getFormatShowTime()) {
                format = "datetime";
            } else if (currColumn.getFormatShowDate()) {
                format = "date";
            } else if (currColumn.getFormatShowTime()) {
                format = "time";
            }
            if (format != null) {
                return formatString(format, nodeType, fieldValueElement.getTextTrim());
            } else
                return "";
        } else
            return "?";
    }

    /**
     * Returns an empty string for null data or an unrecognized formatType, which is compared
     * case-insensitively. time and hh:mm accept either a datetime or a bare time of day. date and
     * datetime accept only datetime data and throw IllegalArgumentException otherwise.
     */
    public String formatString(String formatType, String dataType, String dataString) {
        String retVal = "";
        if (dataString != null) {
            boolean isDateTime = dataType.equals("datetime");
            if (formatType.equalsIgnoreCase("time")) {
                CJTimeContent timeContent;
                if (isDateTime)
                    timeContent = DateTimeConverter.cjTimeContentFromDateTime(dataString);
                else
                    timeContent = DateTimeConverter.cjTimeContentFromTimeOfDay(dataString);

                retVal = timeFormatter.toDisplayString(timeContent);
            } else if (formatType.equalsIgnoreCase("hh:mm")) {
                CJTimeContent timeContent;
                if (isDateTime)
                    timeContent = DateTimeConverter.cjTimeContentFromDateTime(dataString);
                else
                    timeContent = DateTimeConverter.cjTimeContentFromTimeOfDay(dataString);

                retVal = hourMinuteFormatter.toDisplayString(timeContent);

            } else if (formatType.equalsIgnoreCase("date")) {
                if (!isDateTime) throw new IllegalArgumentException("Can't format " + dataType + " as DATE");
                CJDateContent dateContent = DateTimeConverter.cjDateContentFromDateTime(dataString);
                retVal = dateFormatter.toDisplayString(dateContent);
            } else if (formatType.equalsIgnoreCase("datetime")) {
                if (!isDateTime) throw new IllegalArgumentException("Can't format " + dataType + " as DATE");
                CJDateContent dateContent = DateTimeConverter.cjDateContentFromDateTime(dataString);
                retVal = dateFormatter.toDisplayString(dateContent);
                // The date and time parts are parsed separately from the same string and joined by
                // a single space.
                CJTimeContent timeContent = DateTimeConverter.cjTimeContentFromDateTime(dataString);
                retVal += " " + timeFormatter.toDisplayString(timeContent);
            }
        }
        return retVal;
    }
}
