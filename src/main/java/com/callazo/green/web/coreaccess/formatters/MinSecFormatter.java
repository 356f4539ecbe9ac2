/*
 * Converts between a stored count of seconds, held as a decimal string, and a colon-separated
 * display of optional days, optional hours, minutes and optional seconds. The three show flags
 * decide which fields are parsed and printed, so both directions must use the same flag settings
 * to round-trip. fromDisplayString adds the fields up and divides by the scaling factor.
 * toDisplayString multiplies by that factor and splits the value through the get*Value and
 * get*String helpers. The get*String helpers pad each field through the width helpers when a
 * forced width is set.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MinSecFormatter extends FormatterBase
{
    /**
     * Field visibility flags, all false by default, so a default instance reads and writes bare
     * minutes.
     */
    private boolean showDays, showHours, showSecs;
    private boolean useScaling = false;
    /**
     * Only applied when useScaling is true; stored values are divided by it on input and
     * multiplied by it on output.
     */
    private double scalingFactor = 1;
    private static final String SEPARATOR = ":";

    public void setShowDays(boolean val)
    {
        showDays = val;
    }

    public void setShowHours(boolean val)
    {
        showHours = val;
    }

    public void setShowSecs(boolean val)
    {
        showSecs = val;
    }

    /**
     * Tokens are read in the fixed order days, hours, minutes, seconds, skipping disabled fields.
     * For example, with hours and seconds shown, "1:02:03" gives 1*3600 + 2*60 + 3 = 3723,
     * returned as "3723".
     */
    public String fromDisplayString(String display)  throws CJDataValueException
    {
        if (display == null)
            return display;
        // The width handling is removed before tokenizing so that any padding is not read as part
        // of a number.
        display = removeForcedWidth(display, false);

        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        StringTokenizer st = new StringTokenizer(display, SEPARATOR);
        try
        {
            long value = 0;
            if (showDays)
                day = Integer.parseInt(st.nextToken());
            if (showHours)
                hour = Integer.parseInt(st.nextToken());
            minute = Integer.parseInt(st.nextToken());
            if (showSecs)
                second = Integer.parseInt(st.nextToken());

            // Any extra fields are ignored.
            value = (day * 86400) + (hour * 3600) + (minute * 60) + second;
            // The cast truncates toward zero, so with a factor of 10 a total of 125 seconds
            // becomes "12".
            if (useScaling)
                value = (long)(value/scalingFactor);
            return Long.toString(value);
        }
        catch (NoSuchElementException nsee)
        {
            // Too few tokens is accepted only when the input contains the configured null display
            // text, which then maps back to a null value.
            if (getDisplayIfValueNull() != null && display.indexOf(getDisplayIfValueNull()) >= 0)
                return null;
            throw new CJDataValueException("Invalid time content \"" + display + "\" - missing required fields.");
        }
        catch (NumberFormatException ex)
        {
            if (getDisplayIfValueNull() != null && display.indexOf(getDisplayIfValueNull()) >= 0)
                return null;
            throw new CJDataValueException("Invalid minsec content \"" + display + "\" " + ex);
        }
    }

    /**
     * A null value still gets a display when a null text is set, because each get*String helper
     * substitutes that text for every field. For example, "3723" with hours and seconds shown
     * renders as "1:02:03".
     */
    public String toDisplayString(String value)
    {
        if (value == null &&
            getDisplayIfValueNull() == null)
            return null;

        // Minutes are always shown; days, hours and seconds are optional
        String display = getMinutesString(value);
        if (showHours)
            display =  getHoursString(value) +  SEPARATOR + display;
        // getDaysString is checked for null because it returns the days text or the null text,
        // which may be absent.
        if (showDays && getDaysString(value) != null)
            display =  getDaysString(value) +  SEPARATOR + display;
        if (showSecs)
            display += SEPARATOR + getSecondsString(value);
        return display;
    }

    private String forceDaysWidth(String days)
    {
        if (getForceWidth() > 0)
            return forceStringWidth(days, getDaysFixedWidth(), getForceWidthFiller(), true);
        return days;
    }

    private String forceHoursWidth(String hours)
    {
        if (getForceWidth() > 0)
            return forceStringWidth(hours, getHoursFixedWidth(hours), getForceWidthFiller(), true);
        return hours;
    }

    private String forceMinutesWidth(String minute)
    {
        if (getForceWidth() > 0)
            return forceStringWidth(minute, getMinutesFixedWidth(minute), getForceWidthFiller(), true);
        return minute;
    }

    public int getSecondsFixedWidth()
    {
        return hasSeconds() ? 2 : 0;
    }
    /**
     * Without days or hours, minutes take the whole forced width minus three characters for ":SS"
     * when seconds show; a longer minute string widens this to at least three. With days or hours,
     * minutes are fixed at two.
     */
    public int getMinutesFixedWidth(String minute)
    {
        if(!hasDays() && !hasHours())
        {
            int width = getForceWidth() - (hasSeconds() ? 3 : 0);
            if(minute != null && width < minute.length())
                width = Math.max(3, minute.length());
            return width;
        }
        else
            return 2;
    }
    /**
     * Without days, hours get the forced width minus four and minus two more when seconds show, so
     * a forced width of 8 with seconds gives 8 - 4 - 2 = 2; a longer hours string widens it to at
     * least two.
     */
    public int getHoursFixedWidth(String hours)
    {
        if(!hasHours())
            return 0;
        else
        {
            if(hasDays())
                return 3;
            else
            {
                int width = getForceWidth() - 4 - (hasSeconds() ? getSecondsFixedWidth() : 0);
                if(hours != null && width < hours.length())
                    width = Math.max(hours.length(), 2);
                return width;
            }
        }
    }
    public int getDaysFixedWidth()
    {
        return hasDays() ? 3 : 0;
    }
    private String forceSecondsWidth(String seconds)
    {
       if (getForceWidth() > 0)
            return forceStringWidth(seconds, getSecondsFixedWidth(), getForceWidthFiller(), true);
        return seconds;
    }

    public boolean hasDays()
    {
        return showDays;
    }
    public boolean hasHours()
    {
        return showHours;
    }
    public boolean hasSeconds()
    {
        return showSecs;
    }

    public int getDaysValue(String value)
    {
        if (value == null ||
            !showDays)
            return 0;

        double timeValue = Double.parseDouble(value);
        if (useScaling)
            timeValue = scalingFactor * timeValue;
        return (int)Math.floor((timeValue)/86400);
    }

    public int getHoursValue(String value)
    {
        if (value == null ||
            !showHours)
            return 0;

        double timeValue = Double.parseDouble(value);
        if (useScaling)
            timeValue = scalingFactor * timeValue;
        // With days shown, only the remainder within a day counts, so 90000 seconds gives 1 day
        // and 1 hour; without days it would give 25 hours.
        if (showDays)
            return (int)Math.floor(((timeValue % 86400))/3600);
        else
            return (int)Math.floor((timeValue)/3600);
    }

    public int getMinutesValue(String value)
    {
        if (value == null)
            return 0;

        double timeValue = Double.parseDouble(value);
        if (useScaling)
            timeValue = scalingFactor * timeValue;
        // Minutes come from the remainder below the largest shown unit, so 3723 seconds is 2
        // minutes with hours but 62 minutes with neither hours nor days.
        if (showHours)
            return (int)Math.floor(((timeValue % 3600))/60);
        else if (showDays)
            return (int)Math.floor(((timeValue % 86400))/60);
        else
            return (int)Math.floor((timeValue)/60);
    }

    public int getSecondsValue(String value)
    {
        if (value == null ||
            !showSecs)
            return 0;
        double timeValue = Double.parseDouble(value);
        if (useScaling)
            timeValue = scalingFactor * timeValue;
        return (int)Math.floor((timeValue % 60));
    }

    public String getDaysString(String value)
    {
        String dayStr = null;
        if (!showDays)
            return null;
        if (value == null)
            dayStr = getDisplayIfValueNull();
        else
            dayStr = "" + getDaysValue(value);
        return forceDaysWidth(dayStr);
    }

    public String getHoursString(String value)
    {
        String hourStr = null;
        if (!showHours)
            return null;
        if (value == null)
            hourStr = getDisplayIfValueNull();
        else
            hourStr = "" + getHoursValue(value);
        return forceHoursWidth(hourStr);
    }

    public String getMinutesString(String value)
    {
        String minStr = null;
        if (value == null)
            minStr = getDisplayIfValueNull();
        else
        {
            int mins = getMinutesValue(value);
            // Minutes get a leading zero only after an hours field, so "1:05" appears when hours
            // are hidden and "1:05:00" style when they are shown.
            if (mins < 10 && showHours)
                minStr = "0" + mins;
            else
                minStr = "" + mins;
        }
        return forceMinutesWidth(minStr);
    }

    public String getSecondsString(String value)
    {
        String secStr = null;
        if (!showSecs)
            return null;
        if (value == null)
            secStr = getDisplayIfValueNull();
        else
        {
            int secs =  getSecondsValue(value);
            if (secs < 10)
                secStr = "0" + secs;
            else
                secStr = "" + secs;
        }
        return forceSecondsWidth(secStr);
    }

    public String getSeparator()
    {
        return SEPARATOR;
    }

    /**
     * A zero factor is ignored and leaves the previous factor and scaling state unchanged.
     */
    public void setScalingFactor(double scale)
    {
        if (scale != 0)
        {
            scalingFactor = scale;
            useScaling = true;
        }
    }
}
