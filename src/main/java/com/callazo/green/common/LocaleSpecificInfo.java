package com.callazo.green.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time layout of a locale: the positions (0, 1, 2) of day, month and year in a numeric
 * date, the text after each, and the 12/24 hour time format.
 * <p>
 * The date format code is the system setting: 1 month-day-year, 2 day-month-year, 3
 * year-month-day, 0 the locale's own. The time format code: 1 12-hour, 2 24-hour, 0 the
 * locale's own. The locale's own layout comes from its "main" language resource (keys
 * <code>Month_Position</code>, <code>Year_Position</code>, <code>after_month</code>,
 * <code>Time_Format</code>), else from the JDK's short date and time patterns for the locale.
 */
public class LocaleSpecificInfo
{
    private static final CJTrace trace = new CJTrace(LocaleSpecificInfo.class);

    private final Locale locale;
    private int datePos;
    private int monthPos;
    private int yearPos;
    private String delimiter;
    private int timeFormat;

    public LocaleSpecificInfo(Locale locale)
    {
        this(locale, 0, 0);
    }

    public LocaleSpecificInfo(Locale locale, int dateFormat, int timeFormat)
    {
        // A null locale means the default locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
        PropertyResource main = mainResource(this.locale);
        // The resource's after_month text wins; otherwise the first non-letter of the JDK's short
        // pattern is used, e.g. "M/d/yy" gives "/" and "dd.MM.yy" gives ".".
        delimiter = lookup(main, "after_month");
        if (delimiter == null)
            delimiter = patternDelimiter();
        // 0 and any other code outside 1 to 3 mean the locale's own order.
        if (dateFormat < 1 || dateFormat > 3)
            dateFormat = localeDateFormat(main);
        switch (dateFormat)
        {
            case 2:
                // Day-month-year: day at 0, month at 1, year at 2.
                datePos = 0; monthPos = 1; yearPos = 2;
                break;
            case 3:
                yearPos = 0; monthPos = 1; datePos = 2;
                break;
            // Code 1, and any code the locale lookup gives besides 2 and 3: month-day-year.
            default:
                monthPos = 0; datePos = 1; yearPos = 2;
        }
        // Like the date code: anything but 1 or 2 means the locale's own format.
        if (timeFormat != 1 && timeFormat != 2)
            timeFormat = localeTimeFormat(main);
        this.timeFormat = timeFormat;
    }

    private static PropertyResource mainResource(Locale locale)
    {
        try
        {
            // Any RuntimeException while loading means there is no resource. Null is returned, and
            // every lookup then falls back to the JDK's patterns.
            return new PropertyResource(locale, PropertyResource.MAIN);
        }
        catch (RuntimeException e)
        {
            // no language resources in this program: the JDK's locale data is used
            if (trace.detail)
                trace.info("No main language resource for " + locale + ": " + e);
            return null;
        }
    }

    private static String lookup(PropertyResource pr, String key)
    {
        try
        {
            // A failing lookup counts as a missing key, so the JDK's patterns are used instead.
            return pr != null && pr.hasKey(key) ? pr.lookup(key) : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private String shortDatePattern()
    {
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // "M/d/yy" is used when the locale's format has no pattern to read.
        return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "M/d/yy";
    }

    private String patternDelimiter()
    {
        String pattern = shortDatePattern();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // A quote opens literal text in a pattern, so it is not taken as the delimiter.
            if (!Character.isLetter(c) && c != '\'')
                return String.valueOf(c);
        }
        return "/";
    }

    private int localeDateFormat(PropertyResource main)
    {
        String month = lookup(main, "Month_Position");
        String year = lookup(main, "Year_Position");
        if (month != null)
        {
            // Month_Position "0" means month first (code 1). Otherwise Year_Position "2" gives
            // day-month-year (code 2), and anything else gives year first (code 3).
            if ("0".equals(month.trim()))
                return 1;
            return "2".equals(year == null ? null : year.trim()) ? 2 : 3;
        }
        // Lower-cased so that "M" and "m" both count. Examples: "M/d/yy" gives 1; "dd.MM.yy" gives
        // 2; "yy/MM/dd" fails the first test and gives 3.
        String pattern = shortDatePattern().toLowerCase(Locale.ENGLISH);
        int d = pattern.indexOf('d');
        int m = pattern.indexOf('m');
        int y = pattern.indexOf('y');
        if (m >= 0 && d >= 0 && m < d && (y < 0 || m < y))
            return 1;
        // With no month letter, m is -1, so this test fails and the result is 2.
        if (y >= 0 && y < m)
            return 3;
        return 2;
    }

    private int localeTimeFormat(PropertyResource main)
    {
        String value = lookup(main, "Time_Format");
        if (value != null)
        {
            try
            {
                int v = Integer.parseInt(value.trim());
                if (v == 1 || v == 2)
                    return v;
            }
            catch (NumberFormatException e)
            {
                // use the JDK's pattern
            }
        }
        DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        String pattern = f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "h:mm a";
        // 'a' is the AM/PM marker, so its presence means 12-hour: "h:mm a" gives 1, "HH:mm" gives
        // 2.
        return pattern.indexOf('a') >= 0 ? 1 : 2;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public int getDatePos()
    {
        return datePos;
    }

    public int getMonthPos()
    {
        return monthPos;
    }

    public int getYearPos()
    {
        return yearPos;
    }

    /** The text after the day: the delimiter, or "" when the day comes last. */
    public String getAfterDay()
    {
        // Whichever part comes last (position 2) has nothing after it.
        return datePos == 2 ? "" : delimiter;
    }

    public String getAfterMonth()
    {
        return monthPos == 2 ? "" : delimiter;
    }

    public String getAfterYear()
    {
        return yearPos == 2 ? "" : delimiter;
    }

    /** The delimiter between the parts of a numeric date, e.g. "/". */
    public String getMediumDateDilimiter()
    {
        return delimiter;
    }

    /** 1 for 12-hour, 2 for 24-hour time. */
    public int getTimeFormat()
    {
        return timeFormat;
    }

    public boolean uses12HourTimeFormat()
    {
        return timeFormat == 1;
    }
}
