/*
 * Turns a list item's "sample-interval" element, stored in hundredths of a second, into an
 * hh:mm:ss string. A missing or blank element yields an empty string, while non-numeric text makes
 * Long.parseLong throw NumberFormatException out of format.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class TrendSampleIntervalFormatter extends AbstractTypeFormatter {
    public TrendSampleIntervalFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        Element sampleIntervalField = (Element) currColumn.getColumnFieldXpath("sample-interval").selectSingleNode(listItemNode);
        StringBuffer sampleIntervalValue = new StringBuffer();
        if (sampleIntervalField != null && sampleIntervalField.getText().trim().length() > 0) {
            // Value in file is in hundredths of a second
            long time = Long.parseLong(sampleIntervalField.getText()) / 100;
            // Integer division drops the fraction: 12345 becomes 123 seconds and prints as
            // "00:02:03".
            sampleIntervalValue.append(secondsToString(time));
        }
        return sampleIntervalValue.toString();
    }

    /**
     * Splits whole seconds into two-digit fields. Hours are taken modulo 24, so whole days are
     * lost: 3725 gives "01:02:05", and 90000 (25 hours) gives "01:00:00".
     */
    public static String secondsToString (long time){
       int seconds, minutes, hours;
       seconds = (int)(time%60);
       minutes = (int)((time/60)%60);
       hours = (int)((time/3600)%24);

        String secondsStr = ((seconds < 10 ? "0" : "") + seconds);
        String minutesStr = ((minutes < 10 ? "0" : "") +minutes);
        String hoursStr = ((hours < 10 ? "0" : "") +hours);
       return new String(hoursStr  + ":" +  minutesStr  + ":"  + secondsStr);

    }
}
