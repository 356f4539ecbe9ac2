package com.callazo.green.common;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Daylight saving data of time zones, computed from the JDK's zone rules and kept per zone and
 * year: the next ten start/end date pairs ({@link DSTUtility#findNext10Dates}), the start time,
 * the offset. It answers the same paths a site's configuration nodes hold
 * (<code>$cfg/system/miscellaneous/dsdates/N/start|end</code>, <code>.../dsstart</code>,
 * <code>.../dsoffset</code>, <code>~site/timezone/rawoffset</code>,
 * <code>~site/timezone/usesdaylightsavings</code>), so devices of a site in any zone get that
 * zone's values. A missing date reads as Sat 1 Jan 2000, as in the stored nodes.
 */
public class DSTCache
{
    private static final String DSDATES = "/miscellaneous/dsdates/";
    private static final CJDateContent NULL_DATE = new CJDateContent(2000, 1, 1, 6);

    /**
     * Read once, when the class loads. A zone ID outside this set is never answered from the
     * cache.
     */
    private static final Set<String> knownIds = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
    /**
     * A plain HashMap, only touched inside the synchronized getDSDates.
     */
    private static final Map<String, Entry> cache = new HashMap<String, Entry>();

    private static class Entry
    {
        final int year;
        final List<CJDateContent[]> dates;

        Entry(int year, List<CJDateContent[]> dates)
        {
            this.year = year;
            this.dates = dates;
        }
    }

    private DSTCache()
    {
    }

    /** Whether the cache can answer for the zone (a known zone ID). */
    public static boolean useCache(String tz)
    {
        return tz != null && knownIds.contains(tz);
    }

    /** The next ten DST start/end pairs of the zone (entries null where there is none). */
    public static synchronized List<CJDateContent[]> getDSDates(String tz)
    {
        // The year is taken in the zone itself, so an entry is recomputed on the first call after
        // New Year there.
        int year = Calendar.getInstance(TimeZone.getTimeZone(tz)).get(Calendar.YEAR);
        Entry e = cache.get(tz);
        if (e == null || e.year != year)
        {
            e = new Entry(year, DSTUtility.findNext10Dates(tz));
            cache.put(tz, e);
        }
        // The same list object goes to every caller until the year changes, so callers must not
        // change it.
        return e.dates;
    }

    public static boolean getUsesDST(String tz)
    {
        return CJTimeZone.getTimeZoneUsesDST(TimeZone.getTimeZone(tz));
    }

    /**
     * The value of the path for the zone, in the text form the node holds; null for a path the
     * cache does not know (e.g. an index beyond the ten pairs), so the caller reads the node.
     */
    public static String getValue(String tz, String path)
    {
        // Unknown zone or no path gives null, and the caller reads the node.
        if (!useCache(tz) || path == null)
            return null;
        TimeZone zone = TimeZone.getTimeZone(tz);
        if (path.endsWith("timezone/rawoffset"))
            return Integer.toString(zone.getRawOffset() / 60000);
        if (path.endsWith("timezone/usesdaylightsavings"))
            return Boolean.toString(getUsesDST(tz));
        if (path.endsWith("/miscellaneous/dsoffset"))
            return Integer.toString(zone.getDSTSavings() / 60000);
        if (path.endsWith("/miscellaneous/dsstart"))
        {
            // Null for a zone without daylight saving. Then dsstart, unlike the dsdates paths,
            // gives null rather than the stored empty date.
            CJDateContent first = getDSDates(tz).get(0)[0];
            return first == null ? null : DSTUtility.getDSTStart(tz, first).toString();
        }
        int at = path.indexOf(DSDATES);
        if (at >= 0)
        {
            // ".../dsdates/3/start" gives ["3", "start"].
            String[] rest = path.substring(at + DSDATES.length()).split("/");
            // A missing or extra path element, as in ".../dsdates/3", is not a cached value.
            if (rest.length != 2)
                return null;
            int index;
            try
            {
                index = Integer.parseInt(rest[0]);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            List<CJDateContent[]> dates = getDSDates(tz);
            // The list normally holds ten pairs, so index 10 or more falls back to the node.
            if (index < 0 || index >= dates.size())
                return null;
            CJDateContent date;
            if (rest[1].equals("start"))
                date = dates.get(index)[0];
            else if (rest[1].equals("end"))
                date = dates.get(index)[1];
            else
                return null;
            // A missing date gives the text of 1 Jan 2000, the same text the stored nodes hold.
            return (date == null ? NULL_DATE : date).toString();
        }
        return null;
    }
}
