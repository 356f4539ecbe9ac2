package com.callazo.green.common;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Access to the time zones the operating system offers (the Area/Location identifiers of the tz
 * database known to java.time), grouped by their area so a user picks a group first and then a
 * zone of that group; names are given in the user's locale.
 */
public class TimeZoneHelper
{
    private final Locale locale;

    /** group key (area) -> identifiers of the zones in it, sorted */
    private final TreeMap<String, TreeSet<String>> groups = new TreeMap<String, TreeSet<String>>();

    public TimeZoneHelper(Locale locale)
    {
        this.locale = (locale == null) ? Locale.getDefault() : locale;
        // The set depends on the tz data of the running JVM. It is read once, here, so a new
        // helper is needed to see a different set.
        for (String id : ZoneId.getAvailableZoneIds())
        {
            String group = findTimezoneGroupKey(id);
            // Only the Area/Location zones are offered; the old aliases (EST, GMT+3, SystemV/...)
            // have no area.
            if (group.length() == 0 || group.equals("Etc") || group.equals("SystemV"))
                continue;
            TreeSet<String> ids = groups.get(group);
            if (ids == null)
            {
                ids = new TreeSet<String>();
                groups.put(group, ids);
            }
            ids.add(id);
        }
    }

    /**
     * @param timeZoneId an identifier such as America/New_York
     * @return the group (area) of the zone, e.g. America, or "" when the identifier has no area
     */
    public String findTimezoneGroupKey(String timeZoneId)
    {
        if (timeZoneId == null)
            return "";
        int slash = timeZoneId.indexOf('/');
        // No slash, or one at the start, gives no group. "America/Argentina/Buenos_Aires" groups
        // under "America" and keeps its full identifier.
        return (slash <= 0) ? "" : timeZoneId.substring(0, slash);
    }

    /**
     * @return the group keys, sorted
     */
    public List<String> getTimezoneGroupKeys()
    {
        // A copy, so changes to the list do not touch the groups.
        return new ArrayList<String>(groups.keySet());
    }

    /**
     * @return the zone identifiers of a group, sorted; empty for an unknown group
     */
    public List<String> getTimezones(String groupKey)
    {
        TreeSet<String> ids = groups.get(groupKey);
        return (ids == null) ? new ArrayList<String>() : new ArrayList<String>(ids);
    }

    /**
     * @return the long name of the zone in the user's locale (e.g. Central European Time)
     */
    public String getDisplayName(String timeZoneId)
    {
        // TimeZone.getTimeZone gives GMT for an unknown identifier, so the name of GMT is
        // returned.
        return TimeZone.getTimeZone(timeZoneId).getDisplayName(locale);
    }

    public Locale getLocale()
    {
        return locale;
    }
}
