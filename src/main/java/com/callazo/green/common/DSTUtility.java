/*
 * Finds, for a time zone, the instants in each year when daylight saving time turns on and off, by
 * stepping a Calendar day by day and then hour by hour until TimeZone.inDaylightTime changes. It
 * also runs a tzupdater.jar found in the product base directory. findNext10Dates calls the range
 * findDates, which calls the per-year findDates, and then turns the Calendar pairs into
 * CJDateContent pairs. runTZUpdater launches the jar with the running JVM's own java binary and
 * drains the child's output on helper threads while it waits.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class DSTUtility
{

    /**
     * Covers eleven years, from the year before the current one (read in the zone's calendar)
     * through nine years after it. The extra leading year exists only so that a zone whose DST
     * spans the new year can borrow that year's start. It is dropped at the end, leaving ten
     * pairs. A year with no transitions yields a pair of nulls.
     */
    public static final List<CJDateContent[]> findNext10Dates(String tz)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
        c.setTime(new Date());

        int startYear = c.get(Calendar.YEAR) - 1;
        int endYear = startYear + 10;
        List<Calendar[]> l = findDates(startYear, endYear, tz);
        List<CJDateContent[]> rval = new ArrayList<CJDateContent[]>(l.size());
        boolean isReversed = false;
        for (Calendar[] calDates : l)
        {
            CJDateContent[] dc = new CJDateContent[2];
            if (calDates[0] != null) dc[0] = CJDateContent.fromCalendar(calDates[0]);
            if (calDates[1] != null) dc[1] = CJDateContent.fromCalendar(calDates[1]);
            // An end earlier than the start within the same year means the DST period crosses the
            // new year. A single such year is enough to switch the whole list to shifted pairing.
            if (calDates[0] != null && calDates[1] != null && calDates[1].before(calDates[0]))
            {
                isReversed = true;
            }
            rval.add(dc);
        }
        if (isReversed)
        {
            // Walking from the end downward lets each entry take the previous entry's start before
            // that start is overwritten. Entry i becomes (start of year i-1, end of year i), which
            // is one continuous DST period.
            for (int i = rval.size() - 1; i > 0; --i)
            {
                CJDateContent[] year = rval.get(i);
                CJDateContent[] priorYear = rval.get(i - 1);
                year[0] = priorYear[0];
            }
        }
        // Entry 0, the prior year, only supplies a start to entry 1, so it is removed whether or
        // not a shift happened.
        rval.remove(0);
        return rval;
    }

    protected static List<Calendar[]> findDates(int startYear, int endYear, String tz)
    {
        // Both years are inclusive, so a range of 2 to 4 gives three entries. A reversed range
        // gets capacity 0 and produces an empty list.
        int size = (endYear - startYear) + 1;
        List<Calendar[]> rval = new ArrayList<Calendar[]>(size > 0 ? size : 0);
        for (int year = startYear; year <= endYear; ++year)
        {
            Calendar[] result = findDates(TimeZone.getTimeZone(tz), year);
            rval.add(result);
        }
        return rval;
    }

    private static Calendar[] findDates(TimeZone tz, int year)
    {
        // The search starts at 00:00:01 on the first day of the year and records the DST state at
        // that moment. Each later change of state is then located to the hour. Index 0 receives
        // the instant DST turns on and index 1 the instant it turns off. A transition never
        // reached stays null, and the daily walk stops once the calendar reaches the last day of
        // December.
        Calendar[] rval = new Calendar[2];// [startdate, endDate]

        Calendar c = Calendar.getInstance(tz);
        c.setTimeZone(tz);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);

        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);

        boolean startingDST = tz.inDaylightTime(c.getTime());

        while (c.get(Calendar.MONTH) != 11 || c.get(Calendar.DAY_OF_MONTH) != 31)
        {
            boolean inDst = tz.inDaylightTime(c.getTime());
            if (inDst == startingDST)
            {
                c.add(Calendar.DATE, 1);
            }
            else
            {
                startingDST = inDst;
                // Backing up one day and restarting at midnight searches the day before the first
                // day seen in the new state. i counts the hourly steps until the state matches.
                c.add(Calendar.DATE, -1);
                //we need to go forwards from 0 hours until it is on or off dst, which ever startingDST was not.
                c.set(Calendar.HOUR_OF_DAY, 0);
                int i = 0;
                while (tz.inDaylightTime(c.getTime()) != inDst)
                {
                    ++i;
                    c.add(Calendar.HOUR_OF_DAY, 1);
                }
                if (inDst)
                {
                    if (i == 23)
                    {
                        c.add(Calendar.HOUR_OF_DAY, -1);
                        //step back the hour skipped by the spring-forward change.
                    }
                    rval[0] = (Calendar) c.clone();
                }
                else
                {
                    if (i == 24)//We hit midnight of the next day before not in dst was correct.
                    {
                        c.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    rval[1] = (Calendar) c.clone();
                }

                // When the year holds both transitions, the method returns as soon as the second
                // one is found.
                if (rval[0] != null && rval[1] != null)
                {
                    return rval;
                }

                // The walk resumes at midnight of the following day, so it continues searching
                // past the transition just found.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.add(Calendar.DATE, 1);
            }
        }
        return rval;
    }

    /**
     * Gets the DST start time for a given timezone on a given day, rounded down to the hour.
     * Example: The first Sunday (day) of March 2010 in cetral time  - the date specified is March 14 at 02:00.
     *
     * @param tz Time zone ID See {@link java.util.TimeZone}
     * @param dc the date of the day in which the specified timezone starts DST.
     * @return the start time (t as specified in dc will be ignored).
     */
    public static CJTimeContent getDSTStart(String tz, CJDateContent dc)
    {
        TimeZone t = TimeZone.getTimeZone(tz);
        Calendar c = dc.toCalendar();
        c.setTimeZone(t);

        // hour counts one-hour steps from the calendar's starting time until the zone is in DST.
        // It is capped at 23, so a day that never enters DST returns 23. It equals the hour of day
        // only if dc.toCalendar() starts at midnight.
        int hour = 0;
        while (!t.inDaylightTime(c.getTime()) && hour < 23)
        {
            hour++;
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        return new CJTimeContent(hour, 0, 0, 0);
    }

    public static void applyTzUpdaterIfNeeded() throws Exception
    {

        DSTUtility util = new DSTUtility();

        // The jar's presence is the only trigger. A successful run deletes it, so later calls do
        // nothing.
        File file = getTzUpdaterFile();

        if (file.exists())
        {
            util.runTZUpdater();
        }
    }

    private static File getTzUpdaterFile()
    {
        return new File(CJProductDirectories.getBaseDir(), "tzupdater.jar");
    }

    private void runTZUpdater() throws IOException, InterruptedException, CJException
    {
        Process proc;
        File jarFile = getTzUpdaterFile();
        if (jarFile.exists())
        {
            String javaName = CJProduct.isOsWindows() ? "java.exe" : "java";//if we're in windows we need the .exe
            // Builds the path to the java executable of the JVM running this code, so the jar runs
            // under the same installation.
            String vmname = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + javaName;
            String jarPath = jarFile.getAbsolutePath();
            proc = Runtime.getRuntime().exec(new String[] { vmname, "-jar", jarPath, "-t" });
            // Output is drained before waitFor so the child cannot stall on a full pipe.
            drainProcIO(proc);
            proc.waitFor();
            if (proc.exitValue() != 0)
            {
                // Only a non-zero exit from the -t run triggers a second run with -bc -u. If that
                // run fails, an exception carrying its exit code is thrown and the jar is left in
                // place.
                proc = Runtime.getRuntime().exec(new String[] { vmname, "-jar", jarPath, "-bc", "-u" });
                drainProcIO(proc);
                proc.waitFor();
                if (proc.exitValue() != 0)
                {
                    throw new CJException("tzupdater.jar failed with code " + proc.exitValue());
                }
            }
            jarFile.delete();
        }
        else
        {
            throw new IOException(jarFile.getCanonicalPath() + " - does not exist");
        }
    }

    private void drainProcIO(Process proc)
    {
        drainInputStream(proc.getInputStream());
        drainInputStream(proc.getErrorStream());
    }

    private void drainInputStream(final InputStream is)
    {
        // Each stream gets its own thread, which reads 100-byte chunks and discards them until
        // read returns 0 or -1. An IOException ends the thread quietly. These threads are never
        // joined, so waitFor can return before they finish.
        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] bitBucket = new byte[100];
                try
                {
                    while (is.read(bitBucket) > 0)
                    {
                        ;
                    }
                }
                catch (IOException e)
                {
                    ;
                }

            }
        }).start();
    }

}
