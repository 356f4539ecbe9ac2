package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Utility methods for converting time values to real time values or strings
 *
 */
public class TimeUtility {
    /**
     * Not read anywhere in this class; convertSecondsToDuration does not limit part values to it.
     */
    private static final int MAX_DURATION_VALUE = 99;
    private static NumberFormat durationSegmentFormat = NumberFormat.getIntegerInstance();

    // Setup the formatter so that values less than 10 always get a leading 0
    static {
        // A minimum of two digits pads a single-digit part, for example 5 becomes "05"; values of
        // 100 or more keep all their digits.
        durationSegmentFormat.setMinimumIntegerDigits(2);
        // Grouping is turned off so that a large hour count such as 1000 is not printed with a
        // thousands separator.
        durationSegmentFormat.setGroupingUsed(false);
    }

    /**
     * Converts a time represented as "H:M:S:hundredths" to seconds. If the value can't be parsed the current time is
     * used to get the number of seconds and is written back to the field
     *
     * @return number of seconds in the time parameter
     */
    public static int getTimeInSeconds(final DisplayedField displayedField) {
        int numberOfSeconds;
        final String value = displayedField.getValue();
        try {
            final StringTokenizer tokenizer = new StringTokenizer(value, ":");

            // Exactly four colon-separated tokens are required. StringTokenizer skips empty
            // tokens, so "1::2:3" counts as only three tokens and is rejected.
            if (tokenizer.countTokens() != 4) {
                throw new Exception("Invalid time value - " + value);
            }

            final int hours = Integer.parseInt(tokenizer.nextToken());
            final int minutes = Integer.parseInt(tokenizer.nextToken());
            // The fourth token, the hundredths, is never parsed, so any text is accepted there;
            // ranges are not checked either, so "1:75:00:00" gives 8100.
            final int seconds = Integer.parseInt(tokenizer.nextToken());

            numberOfSeconds = ((hours * 60) * 60) + (minutes * 60) + seconds;

        } catch (Exception e) {
            // Any failure, including a null value or a token that is not a number, replaces the
            // field's text with the current time of day.
            numberOfSeconds = getCurrentTimeAsSeconds();
            displayedField.setValue(getTimeAsString(numberOfSeconds));
        }

        return numberOfSeconds;
    }


    /**
     * Converts the passed in number of seconds to the format "H:M:S:hundredths"
     *
     * @param numberOfSeconds the number of seconds to convert
     * @return the value in hours:minutes:seconds:hundredths format
     */
    public static String getTimeAsString(final int numberOfSeconds) {
        // Example: 3725 seconds gives hours 1, minutes 2, seconds 5, which is written as
        // "01:02:05:00".
        final int hours = numberOfSeconds / 60 / 60;
        final int minutes = (numberOfSeconds - ((hours * 60) * 60)) / 60;
        final int seconds = numberOfSeconds - ((hours * 60) * 60) - (minutes * 60);

        final StringBuffer time = new StringBuffer();

        // The zero padding only covers values below 10, so 100 or more hours prints all its digits
        // and a negative input produces odd strings such as "0-1".
        if (hours < 10) {
            time.append("0");
        }

        time.append(hours);
        time.append(":");

        if (minutes < 10) {
            time.append("0");
        }

        time.append(minutes);
        time.append(":");

        if (seconds < 10) {
            time.append("0");
        }

        time.append(seconds);
        time.append(":");

        // add on the hundredths of seconds
        time.append("00");

        return time.toString();
    }

    /**
     * Converts the passed in number of minutes to the format "H:M:S:hundredths"
     *
     * @param numberOfMinutes the number of minutes to convert
     * @return the value in hours:minutes:seconds:hundredths format
     */
    public static String getTimeFromMinutesAsString(int numberOfMinutes) {
        // Example: 125 minutes gives "02:05:00:00".
        final int hours = numberOfMinutes / 60;
        final int minutes = numberOfMinutes - (hours * 60);

        final StringBuffer time = new StringBuffer();

        if (hours < 10) {
            time.append("0");
        }

        time.append(hours);
        time.append(":");

        if (minutes < 10) {
            time.append("0");
        }

        time.append(minutes);
        time.append(":");

        // add on the seconds and the hundredths of seconds
        time.append("00:00");

        return time.toString();
    }

    /**
     * @return the current time in String format
     */
    public static String getCurrentTimeAsString() {
        return getTimeAsString(getCurrentTimeAsSeconds());
    }


    /**
     * @return the current time of day in seconds
     */
    public static int getCurrentTimeAsSeconds() {
        // Uses the default time zone and the current moment; the result is the seconds since local
        // midnight, from 0 to 86399.
        final Calendar calendar = new GregorianCalendar();

        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int seconds = calendar.get(Calendar.SECOND);

        return ((hours * 60) * 60) + (minutes * 60) + seconds;
    }

    /**
     * Converts a duration in the the form <hour>:<min>:<sec> or <min>:<sec> into seconds. If either the hour or sec or
     * min values are omitted, they are assumed to be zero. This method is fairly tolerant to poorly formatted durations.
     * @param duration The duration to convert.
     * @return The number of seconds represented by duration
     */
    public static int convertDurationToSeconds(String duration) {
        int totalSeconds = 0;
        int multiplier = 1;
        // The string is read from right to left: each part is multiplied by a further factor of
        // 60, so seconds come first, then minutes, then hours.
        int indexOfColon = duration.lastIndexOf(':');
        // An empty string returns 0. A null duration throws a NullPointerException at lastIndexOf
        // above.
        while (!duration.isEmpty()) {
            String durationPart;
            if (indexOfColon == -1) {
                durationPart = duration;
                duration = "";
            } else {
                durationPart = duration.substring(indexOfColon + 1, duration.length());
                duration = duration.substring(0, indexOfColon);
            }
            try {
                // A part that does not parse, such as "" in "1::5" or "x", adds nothing but still
                // shifts the multiplier. So "1::5" is 3605, and "5:" is 300 because its trailing
                // empty part counts as seconds.
                final int valueOfDurationPart = Integer.parseInt(durationPart);
                final int seconds = valueOfDurationPart * multiplier;
                totalSeconds += seconds;
            } catch (NumberFormatException e) {
                // do nothing if the part of the string we are looking at is invalid
            }
            // A fourth part from the right is multiplied by 216000 and is not rejected.
            multiplier *= 60;
            indexOfColon = duration.lastIndexOf(':');
        }
        return totalSeconds;
    }

    /**
     * Converts a number of seconds represented by numberOfSeconds into a duration. The format of the duration will be
     * either <hour>:<min>:<sec> or <min>:<sec> depending on the value of includeHours.
     * @param numberOfSeconds The number of seconds that the duration will represent
     * @param includeHours If true, the duration will be of the form <hour>:<min>:<sec>, otherwise the duration will be
     * in the form <min>:<sec>
     * @return The duration representing numberOfSeconds
     */
    public static String convertSecondsToDuration(int numberOfSeconds, boolean includeHours) {
        final StringBuilder builder = new StringBuilder();
        int numberOfParts = 3; // hours:minutes:seconds
        if (!includeHours) {
            numberOfParts = 2; // minutes:seconds
        }
        while (numberOfParts > 0) {
            final double divisor = Math.pow(60, numberOfParts - 1);
            // Example: 3725 with hours gives 1, then 2, then 5, written as "01:02:05". Without
            // hours, the minutes part keeps the whole quotient, so 3725 gives "62:05".
            final int partValue = (int) (numberOfSeconds / divisor);
            final int remainder = (int) (numberOfSeconds - (partValue * divisor));
            numberOfSeconds = remainder;
            builder.append(durationSegmentFormat.format(partValue));
            if (numberOfParts > 1) {
                builder.append(':');
            }
            numberOfParts--;
        }
        return builder.toString();
    }

}
