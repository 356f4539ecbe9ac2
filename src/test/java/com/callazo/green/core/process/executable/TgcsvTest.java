package com.callazo.green.core.process.executable;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.*;

/** The dates of a trend graph's CSV export, as tgcsv reads them for the import. */
class TgcsvTest
{
    private static LocalDateTime parsed(String s)
    {
        // parseDate gives a Date. It is read back in the system zone, so the expected wall-clock
        // times hold in any zone.
        return LocalDateTime.ofInstant(Tgcsv.parseDate(s).toInstant(), ZoneId.systemDefault());
    }

    @Test
    void twelveHourDatesWithAmPmAreRead()
    {
        assertEquals(LocalDateTime.of(2020, 1, 2, 13, 5, 6), parsed("1/2/2020 1:05:06 PM"));
        // 12 AM is midnight, so 12:30 AM is 00:30.
        assertEquals(LocalDateTime.of(2020, 1, 2, 0, 30, 0), parsed("1/2/2020 12:30:00 AM"));
        // A 24-hour time without AM or PM is read as well.
        assertEquals(LocalDateTime.of(2020, 1, 2, 13, 5, 6), parsed("1/2/2020 13:05:06"));
    }
}
