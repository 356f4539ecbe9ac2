/*
 * Builds month grids and formatted day and month labels. Static maps hold English abbreviations
 * and names keyed by Calendar numbers written as strings: months 0 to 11 and days 1 (Sunday) to 7
 * (Saturday). The locale methods use those English words as keys into the main property resource
 * for the instance's locale. getDays pads a month out to whole weeks with days from the
 * neighbouring months.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.PropertyResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CalendarHelper {
    
    private static HashMap months = new HashMap();
    private static HashMap days;
    private static HashMap fullMonths;
    static {
        months.put("0", "Jan");
        months.put("1", "Feb");
        months.put("2", "Mar");
        months.put("3", "Apr");
        months.put("4", "May");
        months.put("5", "Jun");
        months.put("6", "Jul");
        months.put("7", "Aug");
        months.put("8", "Sep");
        months.put("9", "Oct");
        months.put("10", "Nov");
        months.put("11", "Dec");

        days = new HashMap();
        days.put("2", "Mon");
        days.put("3", "Tue");
        days.put("4", "Wed");
        days.put("5", "Thu");
        days.put("6", "Fri");
        days.put("7", "Sat");
        days.put("1", "Sun");

        fullMonths = new HashMap();
        fullMonths.put("0", "January");
        fullMonths.put("1", "February");
        fullMonths.put("2", "March");
        fullMonths.put("3", "April");
        fullMonths.put("4", "May");
        fullMonths.put("5", "June");
        fullMonths.put("6", "July");
        fullMonths.put("7", "August");
        fullMonths.put("8", "September");
        fullMonths.put("9", "October");
        fullMonths.put("10", "November");
        fullMonths.put("11", "December");
    }

    private Locale locale;

    public CalendarHelper(Locale locale) {
         this.locale = locale;
    }

    public Iterator getDays(Calendar month) {
            ArrayList returnList = new ArrayList();
            // This moves the caller's Calendar to the first of its month, and every later entry is
            // cloned from it.
            month.set(Calendar.DATE, 1);
            int blankDays =0;
            // Counts the cells before day 1, wrapping around the week; a month starting on
            // Wednesday (4) with Sunday (1) as first day gives 3.
            if (month.get(Calendar.DAY_OF_WEEK) < month.getFirstDayOfWeek()) {
                blankDays = (7+month.get(Calendar.DAY_OF_WEEK)) - month.getFirstDayOfWeek();
            } else {
                blankDays = month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek();
            }
            int count = 0;
            // DATE 0 is the last day of the previous month
            for (; blankDays>0; blankDays--) {
                Calendar cal = (Calendar)month.clone();
                // With 3 blank days this sets DATE to -2, -1, then 0, which a lenient Calendar
                // turns into the last three days of the previous month, earliest first.
                cal.set(Calendar.DATE,(blankDays-1)*-1);
                returnList.add(cal);
                count++;
            }

            for (int x=1; x<=month.getActualMaximum(Calendar.DAY_OF_MONTH); x++) {
                Calendar cal = (Calendar)month.clone();
                cal.set(Calendar.DATE,x);
                returnList.add(cal);
                count++;
            }

            // Trailing cells fill the last week; 34 cells give leftOver 6 and one extra day. When
            // count is already a multiple of 7, leftOver 0 still adds a full week of 7.
            int leftOver = count%7;
            for (int x=1; x<=7-leftOver; x++) {
                Calendar cal = (Calendar)month.clone();
                // DATE is 1 here, so the month rolls safely; December (11) plus one becomes
                // January of the next year.
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
                cal.set(Calendar.DATE,x);
                returnList.add(cal);
            }

            return returnList.iterator();
        }

        public String parseDate(Calendar cal) {
            // The month abbreviation is embedded as a quoted literal, so month 2 gives the pattern
            // EEE d 'Mar' yyyy. The day name follows the JVM default locale, not this helper's
            // locale.
            StringBuffer exp = new StringBuffer("EEE d '");
            exp.append(months.get(""+cal.get(Calendar.MONTH)));
            exp.append("' yyyy");
            SimpleDateFormat format = new SimpleDateFormat(exp.toString());
            return format.format(cal.getTime());
        }

        public String getLocaleDayOfWeek(int day) {
            PropertyResource langResource = new PropertyResource( locale, "main" );
            // Values outside 1 to 7 find no key and return null without a resource lookup.
            String theDay = (String)days.get((""+day));
            if (theDay != null)
                return langResource.lookup(theDay);
            else
                return null;
        }

        public String getLocaleMonth( int month ) {
            PropertyResource langResource = new PropertyResource( locale, "main" );
            // Values outside 0 to 11 return null; otherwise the full English name is the resource
            // key.
            String theMonth = (String)fullMonths.get((""+month));
            if (theMonth != null)
                return langResource.lookup(theMonth);
            else
                return null;
        }

        public String getLocaleShortMonth( int month ) {
            PropertyResource langResource = new PropertyResource( locale, "main" );
            // Same as getLocaleMonth but keyed by the three-letter abbreviation.
            String theMonth = (String)months.get((""+month));
            if (theMonth != null)
                return langResource.lookup(theMonth);
            else
                return null;
        }

}
