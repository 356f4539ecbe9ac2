package com.callazo.green.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A BACnet date and time pair ({@link CJDateContent} and {@link CJTimeContent}): wall clock
 * fields that may hold ANY. {@link #getDate()} reads the fields in the default time zone.
 */
public class CJTimeStamp
{
    private CJDateContent dateContent;
    private CJTimeContent timeContent;

    /** All fields ANY. */
    public CJTimeStamp()
    {
        this(new CJDateContent(), new CJTimeContent());
    }

    /** The wall clock time of the date in the default time zone. */
    public CJTimeStamp(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        setFromCalendar(cal);
    }

    /** The wall clock time of the calendar, in the calendar's time zone. */
    public CJTimeStamp(Calendar calendar)
    {
        setFromCalendar(calendar);
    }

    public CJTimeStamp(CJDateContent dateContent, CJTimeContent timeContent)
    {
        // The objects are kept, not copied: later changes made to them show in this stamp.
        this.dateContent = dateContent;
        this.timeContent = timeContent;
    }

    /** The current wall clock time in the time zone. */
    public static CJTimeStamp getDateAtTimeZone(TimeZone tz)
    {
        CJTimeStamp ts = new CJTimeStamp();
        ts.setFromCalendar(Calendar.getInstance(tz));
        return ts;
    }

    /** The date of milliseconds since the epoch (GMT). */
    public static Date getDateAtGmt(long millis)
    {
        return new Date(millis);
    }

    /** The date of milliseconds since the epoch (GMT), given as text. */
    public static Date getDateAtGmt(String millis)
    {
        // A null text throws NullPointerException; text that is not a number throws
        // NumberFormatException.
        return new Date(Long.parseLong(millis.trim()));
    }

    /** The milliseconds since the epoch (GMT) of the date. */
    public static long getMillisAtGmt(Date date)
    {
        return date.getTime();
    }

    private void setFromCalendar(Calendar cal)
    {
        dateContent = CJDateContent.fromCalendar(cal);
        // Milliseconds become hundredths by truncation: 987 ms gives 98.
        timeContent = new CJTimeContent(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) / 10);
    }

    public CJDateContent getDateContent()
    {
        return dateContent;
    }

    public CJTimeContent getTimeContent()
    {
        return timeContent;
    }

    public void setDateContent(CJDateContent dateContent)
    {
        this.dateContent = dateContent;
    }

    public void setTimeContent(CJTimeContent timeContent)
    {
        this.timeContent = timeContent;
    }

    /**
     * The fields as a date in the default time zone; ANY fields take the current value, and
     * fields out of range (e.g. 75 seconds) carry over.
     */
    public Date getDate()
    {
        Calendar now = Calendar.getInstance();
        // Only ANY takes the current year; any other value is used as it is.
        int year = dateContent.year != CJDateContent.ANY ? dateContent.year : now.get(Calendar.YEAR);
        // Content months run 1 to 12 and Calendar months 0 to 11; any value outside 1 to 12, ANY
        // included, takes the current month.
        int month = dateContent.month >= 1 && dateContent.month <= 12 ? dateContent.month - 1 : now.get(Calendar.MONTH);
        // Likewise, a day outside 1 to 31 takes today's day of the month.
        int day = dateContent.day >= 1 && dateContent.day <= 31 ? dateContent.day : now.get(Calendar.DAY_OF_MONTH);
        int hour = timeContent.hour != CJTimeContent.ANY ? timeContent.hour : now.get(Calendar.HOUR_OF_DAY);
        int minute = timeContent.minute != CJTimeContent.ANY ? timeContent.minute : now.get(Calendar.MINUTE);
        int second = timeContent.second != CJTimeContent.ANY ? timeContent.second : now.get(Calendar.SECOND);
        // ANY hundredths count as 0, not as the current value.
        int hundred = timeContent.hundred != CJTimeContent.ANY ? timeContent.hundred : 0;
        // Lenient and in the default time zone: second 75 becomes the next minute plus 15 seconds.
        GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        cal.add(Calendar.MILLISECOND, hundred * 10);
        return cal.getTime();
    }

    /** Whether any date or time field is ANY. */
    public boolean hasANYFields()
    {
        return dateContent.hasANYField() || timeContent.hasANYField();
    }

    public void fromASN(byte[] date, byte[] time)
    {
        // Both contents are written in place, so they must not be null; the no-argument
        // constructor makes them all ANY.
        dateContent.fromASN(date);
        timeContent.fromASN(time);
    }

    public byte[] getDateAsASN()
    {
        return dateContent.toASN();
    }

    public byte[] getTimeAsASN()
    {
        return timeContent.toASN();
    }

    /**
     * Sets the date from a day number (days since January 1, 1970) and the time from minutes
     * after midnight.
     */
    public void fromJulian(int date, int minutes)
    {
        dateContent.fromJulian(date);
        timeContent.fromJulian(minutes);
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also rejects null.
        if (!(o instanceof CJTimeStamp))
            return false;
        CJTimeStamp that = (CJTimeStamp) o;
        return dateContent.equals(that.dateContent) && timeContent.equals(that.timeContent);
    }

    @Override
    public int hashCode()
    {
        // the time is left out: CJTimeContent.equals lets ANY match any value
        return dateContent.hashCode();
    }

    /** "date time", e.g. "Mon 5 Mar 2004 13:5:30:0". */
    @Override
    public String toString()
    {
        return dateContent + " " + timeContent;
    }
}
