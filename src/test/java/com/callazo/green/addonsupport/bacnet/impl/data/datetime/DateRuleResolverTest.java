package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.common.CJDateContent;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The next day of a schedule's date rule, found as schedules find it (DateUtil.toDateRule of the
 * stored date, then DateUtil.updateToNextMatchDay).
 */
class DateRuleResolverTest
{
    /**
     * updateToNextMatchDay moves the given calendar in place and returns success, so the same
     * object is returned; the assert makes a rule with no next day fail here instead of handing
     * back the unchanged start.
     */
    private static Calendar next(CJDateContent stored, Calendar from)
    {
        assertTrue(DateUtil.updateToNextMatchDay(DateUtil.toDateRule(stored), true, from));
        return from;
    }

    @Test
    void anEvenDayRuleSkipsTheFirstOfTheNextMonth()
    {
        // any year, any month, even days (34), any weekday; from Saturday 31 January 2026
        Calendar found = next(new CJDateContent(0, 0, 34, 0), new GregorianCalendar(2026, Calendar.JANUARY, 31, 12, 0));
        // 1 February is odd, so the first even day after 31 January is 2 February.
        assertEquals(Calendar.FEBRUARY, found.get(Calendar.MONTH));
        assertEquals(2, found.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    void anOddDayRuleTakesTheFirstOfTheNextMonth()
    {
        // any year, any month, odd days (33), any weekday; from Saturday 31 January 2026
        Calendar found = next(new CJDateContent(0, 0, 33, 0), new GregorianCalendar(2026, Calendar.JANUARY, 31, 12, 0));
        // Although the 31st is odd, the answer is 1 February, so the starting day itself is not
        // returned.
        assertEquals(Calendar.FEBRUARY, found.get(Calendar.MONTH));
        assertEquals(1, found.get(Calendar.DAY_OF_MONTH));
    }
}
