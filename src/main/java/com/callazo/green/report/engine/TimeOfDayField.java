package com.callazo.green.report.engine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Field whose value is a time of day, written as the report formatters read it
 * (DateTimeConverter.cjTimeContentFromTimeOfDay): h:mm:ss:hundredths AM/PM, e.g. "8:00:00:00 AM".
 * Accepts a Date/Calendar (its time part) or a number of seconds since midnight; other values are
 * written as their text.
 */
public class TimeOfDayField extends Field
{
    protected String format(Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Calendar)
            obj = ((Calendar)obj).getTime();
        if (obj instanceof Date)
            return new SimpleDateFormat("h:mm:ss:00 a", Locale.US).format((Date)obj);
        if (obj instanceof Number)
        {
            // intValue drops any fractional seconds. Hundredths are always written as 00.
            int secs = ((Number)obj).intValue();
            // Maps hour 0 to 12 and hour 13 to 1. For example, 45296 seconds gives "12:34:56:00
            // PM".
            return String.format("%d:%02d:%02d:00 %s", (secs / 3600 + 11) % 12 + 1, (secs / 60) % 60, secs % 60,
                    secs < 12 * 3600 ? "AM" : "PM");
        }
        return obj.toString().trim();
    }
}
