package com.callazo.green.web.coreaccess.formatters;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A time entered through a display mask that hides some fields: each shown field is read from its
 * own place in the entry, and the hidden ones keep their stored value.
 */
class TimeFormatterTest
{
    @Test
    void hoursAndSecondsWithoutMinutes() throws Exception
    {
        TimeFormatter formatter = new TimeFormatter();
        formatter.setDisplayFormat(String.valueOf(TimeFormatter.SHOW_HOURS | TimeFormatter.SHOW_SECONDS), false);
        // Of 10:15:45:0, only hours and seconds are shown.
        assertEquals("10:45", formatter.toDisplayString("10:15:45:0"));
        // Minutes 15 and hundredths 0 keep their stored value.
        assertEquals("11:15:20:0", formatter.fromDisplayString("11:20"));

        formatter.setDisplayFormat(String.valueOf(TimeFormatter.SHOW_HOURS | TimeFormatter.SHOW_HUNDREDTHS), false);
        // Hundredths 50 are read from the second field; minutes and seconds are kept from before.
        assertEquals("12:15:20:50", formatter.fromDisplayString("12:50"));
    }
}
