package com.callazo.green.common.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.util.Calendar;

import javax.swing.JTextField;

/**
 * A text field editing a time held as a whole number of seconds, written and read through a time
 * format (a time of day, or a duration in minutes and seconds). Text that does not parse keeps the
 * last good value, which the field shows again when it loses the focus.
 */
public class SwingTimeControl extends JTextField
{
    /**
     * Writes and reads a number of seconds.
     */
    public interface TimeFormat
    {
        String format(int seconds);

        /**
         * @throws ParseException when the text is not a time of this format
         */
        int parse(String text) throws ParseException;

        /**
         * @return the number of columns the field needs
         */
        int getColumns();
    }

    /**
     * A time of day as seconds since midnight, written hh:mm:ss (24 hour clock) or h:mm:ss AM/PM.
     */
    public static class HoursMinutesSecondsTimeFormat implements TimeFormat
    {
        private static final int SECONDS_PER_DAY = 24 * 3600;
        private final boolean twelveHourClock;

        public HoursMinutesSecondsTimeFormat(boolean twelveHourClock)
        {
            this.twelveHourClock = twelveHourClock;
        }

        public String format(int seconds)
        {
            // Wraps into one day, negatives included. E.g. -1 gives 86399 (23:59:59), and 90000
            // gives 3600 (01:00:00).
            int value = ((seconds % SECONDS_PER_DAY) + SECONDS_PER_DAY) % SECONDS_PER_DAY;
            int hours = value / 3600;
            int minutes = (value / 60) % 60;
            int secs = value % 60;
            if (!twelveHourClock)
                return String.format("%02d:%02d:%02d", hours, minutes, secs);
            // Hours 0 and 12 both show as 12: 0 is 12 AM, 12 is 12 PM, 13 is 1 PM.
            int shownHours = hours % 12 == 0 ? 12 : hours % 12;
            return String.format("%d:%02d:%02d %s", shownHours, minutes, secs, hours < 12 ? "AM" : "PM");
        }

        public int parse(String text) throws ParseException
        {
            String value = text.trim().toUpperCase();
            boolean pm = false;
            boolean am = false;
            // The suffix is only taken off on a 12 hour clock. On a 24 hour clock, "PM" stays in
            // the text and fails as a non-digit.
            if (twelveHourClock && (value.endsWith("AM") || value.endsWith("PM")))
            {
                pm = value.endsWith("PM");
                am = !pm;
                value = value.substring(0, value.length() - 2).trim();
            }
            // Missing parts are 0, so "7" reads as 7:00:00.
            int[] parts = parseParts(value, 3, text);
            int hours = parts[0];
            if (am || pm)
            {
                if (hours < 1 || hours > 12)
                    throw new ParseException(text, 0);
                // 12 AM gives 0, 12 PM gives 12, 1 PM gives 13.
                hours = hours % 12 + (pm ? 12 : 0);
            }
            // Without a suffix, a 12 hour format still takes 24 hour values 0 to 23.
            if (hours > 23 || parts[1] > 59 || parts[2] > 59)
                throw new ParseException(text, 0);
            return hours * 3600 + parts[1] * 60 + parts[2];
        }

        public int getColumns()
        {
            // Column counts match "12:00:00 AM" (11 characters) and "00:00:00" (8 characters).
            return twelveHourClock ? 11 : 8;
        }

        /**
         * @return the time of day of the calendar, in seconds since midnight
         */
        public static int getHoursMinutesSecondsFromCalendar(Calendar calendar)
        {
            return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        }

        /**
         * Sets the time of day of the calendar, keeping its date.
         */
        public static void fillInCalendarValue(Calendar calendar, int seconds)
        {
            // Nothing here wraps seconds into one day.
            calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
            calendar.set(Calendar.MINUTE, (seconds / 60) % 60);
            calendar.set(Calendar.SECOND, seconds % 60);
            // Clears the milliseconds so the calendar holds exactly the given second.
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * A time of day as minutes since midnight, written hh:mm (24 hour clock) or h:mm AM/PM.
     */
    public static class HoursMinutesTimeFormat implements TimeFormat
    {
        private final HoursMinutesSecondsTimeFormat secondsFormat;
        private final boolean twelveHourClock;

        public HoursMinutesTimeFormat(boolean twelveHourClock)
        {
            this.twelveHourClock = twelveHourClock;
            this.secondsFormat = new HoursMinutesSecondsTimeFormat(twelveHourClock);
        }

        public String format(int minutes)
        {
            // Formats with seconds and drops ":ss", keeping any suffix: "13:05:00" gives "13:05",
            // and "1:05:00 PM" gives "1:05 PM".
            String withSeconds = secondsFormat.format(minutes * 60);
            int lastColon = withSeconds.lastIndexOf(':');
            return withSeconds.substring(0, lastColon) + withSeconds.substring(lastColon + 3);
        }

        public int parse(String text) throws ParseException
        {
            String value = text.trim();
            String suffix = "";
            String upper = value.toUpperCase();
            if (twelveHourClock && (upper.endsWith("AM") || upper.endsWith("PM")))
            {
                suffix = " " + upper.substring(upper.length() - 2);
                value = value.substring(0, value.length() - 2).trim();
            }
            // Exactly one colon is required, so "7" and "1:30:45" are rejected here. The ":00"
            // added below then makes the seconds part.
            if (value.split(":", -1).length != 2)
                throw new ParseException(text, 0);
            return secondsFormat.parse(value + ":00" + suffix) / 60;
        }

        public int getColumns()
        {
            return twelveHourClock ? 8 : 5;
        }
    }

    /**
     * A duration written mm:ss, up to a largest number of minutes.
     */
    public static class MinutesSecondsDurationFormat implements TimeFormat
    {
        private final int maximumMinutes;

        public MinutesSecondsDurationFormat(int maximumMinutes)
        {
            this.maximumMinutes = maximumMinutes;
        }

        public String format(int seconds)
        {
            // Negative durations show as 00:00.
            int value = Math.max(0, seconds);
            return String.format("%02d:%02d", value / 60, value % 60);
        }

        public int parse(String text) throws ParseException
        {
            int[] parts = parseParts(text.trim(), 2, text);
            // Minutes may pass 59 up to the maximum. E.g. with a maximum of 120, "90:00" gives
            // 5400. "5" reads as 5 minutes.
            if (parts[0] > maximumMinutes || parts[1] > 59)
                throw new ParseException(text, 0);
            return parts[0] * 60 + parts[1];
        }

        public int getColumns()
        {
            // Digits of the maximum plus ":ss". E.g. a maximum of 120 gives 6.
            return Integer.toString(maximumMinutes).length() + 3;
        }
    }

    /**
     * Reads up to count numbers separated by colons; missing trailing numbers are 0.
     */
    private static int[] parseParts(String value, int count, String text) throws ParseException
    {
        // The -1 limit keeps trailing empty pieces, so "12:" fails instead of reading as 12.
        String[] pieces = value.split(":", -1);
        if (value.isEmpty() || pieces.length > count)
            throw new ParseException(text, 0);
        int[] parts = new int[count];
        for (int i = 0; i < pieces.length; i++)
        {
            String piece = pieces[i].trim();
            // Only digits pass, so signs and negative numbers are rejected.
            if (piece.isEmpty() || !piece.chars().allMatch(Character::isDigit))
                throw new ParseException(text, 0);
            parts[i] = Integer.parseInt(piece);
        }
        return parts;
    }

    private final TimeFormat timeFormat;
    private int value;

    public SwingTimeControl(TimeFormat timeFormat)
    {
        super(timeFormat.getColumns());
        this.timeFormat = timeFormat;
        // The stored value starts at 0 to match this text.
        setText(timeFormat.format(0));
        addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // Reparses on focus loss. Good text is rewritten in the format's own form, e.g.
                // "7" as "07:00:00"; bad text is replaced by the last good value.
                setValue(getValue());
            }
        });
    }

    public TimeFormat getTimeFormat()
    {
        return timeFormat;
    }

    /**
     * @return the seconds of the text, or the last good value when the text does not parse
     */
    public int getValue()
    {
        try
        {
            // Reading the value also stores it as the new last good value.
            value = timeFormat.parse(getText());
        }
        catch (ParseException e)
        {
            // the last good value stays
        }
        return value;
    }

    public void setValue(int seconds)
    {
        // The seconds are stored as given, even where the format wraps them. E.g. 90000 shows
        // "01:00:00" but stays 90000 until the text is next parsed.
        value = seconds;
        setText(timeFormat.format(seconds));
    }
}
