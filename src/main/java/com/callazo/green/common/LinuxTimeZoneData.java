package com.callazo.green.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * A time zone as the appliance's operating system names it (an Area/Location identifier of the
 * tz database, such as America/New_York), wrapping the Java time zone of that identifier.
 */
public class LinuxTimeZoneData
{
    /**
     * TimeZone.getTimeZone gives GMT for an unknown id instead of failing, so ids are checked
     * against this set first.
     */
    private static final Set<String> KNOWN_IDS = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

    private final TimeZone timeZone;

    private LinuxTimeZoneData(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    /**
     * @return the data of the identifier, or null when it is not a known time zone
     */
    public static LinuxTimeZoneData getTimeZoneData(String timeZoneId)
    {
        // Only the ends are trimmed; the id must otherwise match exactly, including case.
        if (timeZoneId == null || !KNOWN_IDS.contains(timeZoneId.trim()))
            return null;
        return new LinuxTimeZoneData(TimeZone.getTimeZone(timeZoneId.trim()));
    }

    /**
     * @param group the area of the zone (e.g. America), or null
     * @param zone the location in the area (e.g. New_York), or a full identifier
     * @return the data of group/zone (or of zone alone when it is a full identifier), or null
     */
    public static LinuxTimeZoneData getTimeZoneData(String group, String zone)
    {
        if (zone == null)
            return null;
        // A zone already prefixed with the group is not prefixed again. Group/zone is tried first;
        // when that is unknown, the zone alone is tried, e.g. "UTC" under any group.
        if (group != null && !group.isEmpty() && !zone.startsWith(group + "/"))
        {
            LinuxTimeZoneData data = getTimeZoneData(group + "/" + zone);
            if (data != null)
                return data;
        }
        return getTimeZoneData(zone);
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public String toString()
    {
        return timeZone.getID();
    }
}
