/*
 * Overrides the interval settings of a TimeSyncServiceInitiator, with alignment on, and asks
 * reCalculateEvent for the delay from a fixed clock time, comparing it with the expected number of
 * seconds.
 */
package com.callazo.green.comm.bacnet.protocol;

import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The delay, in seconds, to the next periodic time synchronization with aligned intervals. */
class TimeSyncServiceInitiatorTest
{
    private static int delay(int interval, int offset, int hour, int minute)
    {
        // The overrides ignore the unit argument; the expected values treat interval and offset as
        // minutes.
        TimeSyncServiceInitiator sync = new TimeSyncServiceInitiator(1, null, null)
        {
            public int getTimeSynchronizationInterval(TimeUnit unit) { return interval; }
            public boolean getAlignInterval() { return true; }
            public int getIntervalOffset(TimeUnit unit) { return offset; }
        };
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MARCH, 5, hour, minute, 0);
        return sync.reCalculateEvent(now.getTime());
    }

    @Test
    void anIntervalThatDividesNeitherHourNorDayComesOneIntervalLater()
    {
        assertEquals(7 * 60, delay(7, 0, 10, 0));
        // An offset of 3 leaves the delay at one interval, because 7 divides neither 60 nor 1440.
        assertEquals(7 * 60, delay(7, 3, 10, 0));
    }

    @Test
    void anIntervalThatDividesTheDayIsAlignedToMidnight()
    {
        // 90-minute periods start at 00:00, 01:30, 03:00: from 01:40 the next is 80 minutes away.
        assertEquals(80 * 60, delay(90, 0, 1, 40));
    }
}
