/*
 * Exercises the time control's nested formats, which turn a count of seconds or minutes into text
 * and back and reject out-of-range text with ParseException.
 */
package com.callazo.green.common.ui;

import org.junit.jupiter.api.Test;

import java.text.ParseException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SwingTimeControlTest {
    @Test
    void timeOfDayFormatsReadTwelveAndTwentyFourHourClocks() throws ParseException {
        SwingTimeControl.HoursMinutesSecondsTimeFormat twelveHour = new SwingTimeControl.HoursMinutesSecondsTimeFormat(true);
        // 5*60+9 = 309 seconds past midnight reads as 12:05:09 AM on a twelve-hour clock.
        assertEquals("12:05:09 AM", twelveHour.format(5 * 60 + 9));
        assertEquals(13 * 3600 + 30 * 60, twelveHour.parse("1:30:00 pm"));
        assertThrows(ParseException.class, () -> new SwingTimeControl.HoursMinutesSecondsTimeFormat(false).parse("24:00:00"));

        SwingTimeControl.HoursMinutesTimeFormat minutes = new SwingTimeControl.HoursMinutesTimeFormat(false);
        // This format counts minutes, not seconds: 7*60+45 = 465 formats as 07:45.
        assertEquals("07:45", minutes.format(7 * 60 + 45));
        assertEquals(7 * 60 + 45, minutes.parse("7:45"));
    }

    @Test
    void durationRefusesMoreThanItsLargestMinutes() throws ParseException {
        SwingTimeControl.MinutesSecondsDurationFormat duration = new SwingTimeControl.MinutesSecondsDurationFormat(99);
        assertEquals(99 * 60 + 59, duration.parse("99:59"));
        // The limit of 99 caps the minutes field, so 100:00 fails while 99:59 (5999 seconds)
        // passes.
        assertThrows(ParseException.class, () -> duration.parse("100:00"));
        assertThrows(ParseException.class, () -> duration.parse("5:60"));
    }
}
