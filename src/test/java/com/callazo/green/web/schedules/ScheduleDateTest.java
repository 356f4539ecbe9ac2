package com.callazo.green.web.schedules;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The first of the dates a schedule result page shows, from the page's date, day count and day
 * position: a range that ends with the date, one centred on it, and the locale's week that holds it.
 */
class ScheduleDateTest
{
    private static String firstDate(String date, String days, String position) throws Exception
    {
        // getDateContext is private and static, so it is called by reflection with a null target.
        Method context = ScheduleDate.class.getDeclaredMethod("getDateContext", String.class, String.class, String.class);
        context.setAccessible(true);
        Object dc = context.invoke(null, date, days, position);
        // getField finds only public fields, so startDate must stay public.
        Field start = dc.getClass().getField("startDate");
        start.setAccessible(true);
        return new SimpleDateFormat("yyyy-MM-dd").format(((Calendar) start.get(dc)).getTime());
    }

    @Test
    void rangeEndingWithTheDate() throws Exception
    {
        // Seven days ending on Wed 10 Jan run from 4 to 10 Jan.
        assertEquals("2024-01-04", firstDate("Wed 10 Jan 2024", "7", "1"));
    }

    @Test
    void rangeCentredOnTheDate() throws Exception
    {
        // Seven days centred on Wed 10 Jan run from 7 to 13 Jan, three days either side.
        assertEquals("2024-01-07", firstDate("Wed 10 Jan 2024", "7", "2"));
    }

    @Test
    void weekOfASundayWhereWeeksStartOnMonday() throws Exception
    {
        Locale before = Locale.getDefault();
        // In Locale.UK weeks start on Monday, so Sunday 14 Jan falls in the week from Monday 8
        // Jan. The old default is restored for the other tests.
        Locale.setDefault(Locale.UK);
        try {
            assertEquals("2024-01-08", firstDate("Sun 14 Jan 2024", null, null));
        } finally {
            Locale.setDefault(before);
        }
    }
}
