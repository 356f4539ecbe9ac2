/*
 * Builds a display string for a CJDateContent by writing day, month and year in the slot order
 * that LocaleSpecificInfo gives for the locale, each followed by its locale separator, then
 * optionally a space and a day-of-week name. A zero field prints as the wildcard "*", and
 * setUseLeadingZeros pads single-digit values. toDisplayString stores its argument in a field that
 * the helper methods then read, so that state is shared across calls.
 */
package com.callazo.green.common;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
Formats date fields, and optionally the day of week, as a locale-ordered display string.
 */
public class DateFormatter
{
    /**
     * Replaced by each toDisplayString argument and read by addDateComponent and getDOWFromString.
     */
    private CJDateContent dateContent=null;
    private boolean hasDayOfWeek = false;
    private boolean useLeadingZeros=false;
    private String displayIfNull=null;
    /**
     * These hold output slots 0 to 2. A field whose slot is outside that range is never written.
     * If two fields share a slot, only the one tested first (day, then month, then year) is
     * written.
     */
    private int datePosition;
    private int monthPosition;
    private int yearPosition;

    private static final String WILDCARD = "*";
    private String afterDateString;
    private String afterMonthString;
    private String afterYearString;

    public DateFormatter(Locale locale)
    {
        // Passes 0 as both the date and the time format style to LocaleSpecificInfo.
        this(locale, 0, 0);
    }

    public DateFormatter(Locale locale, int dateFormat, int timeFormat)
    {
        dateContent = new CJDateContent();
        setFormatFromLocale(locale, dateFormat, timeFormat);
    }

    public void setUseLeadingZeros()
    {
        useLeadingZeros=true;
    }

    private void setFormatFromLocale(Locale locale, int dateFormat, int timeFormat)
    {
        LinkedHashMap<String,String> dowList =
                new LinkedHashMap<String,String>(8);

        LocaleSpecificInfo lsi = new LocaleSpecificInfo(locale, dateFormat, timeFormat);
        PropertyResource pr = new PropertyResource(locale, "StaticText");
        dowList.put(CJDateContent.daysOfWeek[0], WILDCARD );
        dowList.put(CJDateContent.daysOfWeek[1], pr.lookup("Mon") );
        dowList.put(CJDateContent.daysOfWeek[2], pr.lookup("Tue") );
        dowList.put(CJDateContent.daysOfWeek[3], pr.lookup("Wed") );
        dowList.put(CJDateContent.daysOfWeek[4], pr.lookup("Thu") );
        dowList.put(CJDateContent.daysOfWeek[5], pr.lookup("Fri") );
        dowList.put(CJDateContent.daysOfWeek[6], pr.lookup("Sat") );
        dowList.put(CJDateContent.daysOfWeek[7], pr.lookup("Sun") );

        // Only the slot positions and separators are kept from the locale lookup.
        this.datePosition=lsi.getDatePos();
        this.monthPosition=lsi.getMonthPos();
        this.yearPosition=lsi.getYearPos();
        this.afterDateString=lsi.getAfterDay();
        this.afterMonthString=lsi.getAfterMonth();
        this.afterYearString=lsi.getAfterYear();
    }

    /**
     * Gets the date, followed by the day-of-week if that has been enabled.
     * @param date
     * @return The string representation.
     */
    public String toDisplayString(CJDateContent date)
    {
        dateContent=date;
        return getDateFromString() +(getHasDayOfWeek()?getDOWFromString():"");
    }

    private String getDateFromString()
    {
        StringBuffer buff = new StringBuffer();
        // Visiting slots 0, 1 and 2 in turn puts the fields in locale order. For example, suppose
        // month is in slot 0, day in slot 1 and year in slot 2, with separators "/", "/" and "",
        // and leading zeros are on. Then month 3 and day 5 give "03/05/" followed by the year.
        addDateComponent(0, buff);
        addDateComponent(1, buff);
        addDateComponent(2, buff);
        return buff.toString();
    }

    private boolean getHasDayOfWeek()
    {
        return hasDayOfWeek;
    }

    /**
     * sets whether to tack on the day-of-the-week whe nusing the toDisplayString method
     */
    public void setHasDayOfWeek(boolean hasDayOfWeek)
    {
        this.hasDayOfWeek = hasDayOfWeek;
    }

    private String getDOWFromString()
    {
        if (dateContent==null)
        {
            // While no null-display text is set, a null date returns null here, and
            // toDisplayString's string concatenation turns that into "null".
            if (getDisplayIfValueNull()==null)
            {
                return null;
            }
            return " " + getDisplayIfValueNull();
        }

        StringBuffer buff = new StringBuffer();
        buff.append(" ");
        // The name is taken directly from CJDateContent.daysOfWeek at index dayOfWeek, so
        // dayOfWeek must lie within that array.
        buff.append(CJDateContent.daysOfWeek[dateContent.dayOfWeek]);
        return buff.toString();
    }

    private void addDateComponent(int index, StringBuffer buff)
    {
        if (datePosition == index)
        {
            // A null date writes the null-display text, which StringBuffer renders as "null" while
            // that text is unset. A zero value means any value and prints the wildcard.
            if (dateContent==null)// null
            {
                buff.append(getDisplayIfValueNull());
            }
            else if (dateContent.day==0)// wildcard
            {
                buff.append(WILDCARD);
            }
            else
            {
                appendInt(buff, dateContent.day); //the actual number
            }
            buff.append(afterDateString); //locale-specific separator
        }
        else if (monthPosition == index)
        {
            if (dateContent==null)
            {
                buff.append(getDisplayIfValueNull());
            }
            else if (dateContent.month==0)
            {
                buff.append(WILDCARD);
            }
            else
            {
                appendInt(buff, dateContent.month);
            }
            buff.append(afterMonthString);
        }
        else if (yearPosition == index)
        {
            if (dateContent==null)
            {
                buff.append(getDisplayIfValueNull());
            }
            else if (dateContent.year==0)
            {
                buff.append(WILDCARD);
            }
            else
            {
                appendInt(buff,  dateContent.year);
            }
            buff.append(afterYearString);
        }
    }

    /**
     * Gives the string for null entries.
     * It is initally null, i.e. it always returns null.
     * @return the string shown for null entries
     */
    private String getDisplayIfValueNull()
    {
        return displayIfNull;
    }

    private void appendInt(final StringBuffer buff, final int val)
    {
        // Only values below 10 get a single '0', so 7 becomes "07" while 12 is left unchanged.
        if (val < 10 && useLeadingZeros)
        {
            buff.append('0');
        }
        buff.append(val);
    }
}
