package com.callazo.green.report.engine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Field whose value is a time of day, written as HH:mm:ss. Accepts a Date/Calendar (its time part)
 * or a number of seconds since midnight; other values are written as their text.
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
            return new SimpleDateFormat("HH:mm:ss").format((Date)obj);
        if (obj instanceof Number)
        {
            int secs = ((Number)obj).intValue();
            return String.format("%02d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
        }
        return obj.toString().trim();
    }
}
