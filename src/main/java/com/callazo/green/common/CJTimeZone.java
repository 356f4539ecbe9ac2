package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Time zones by display name, as the user picks them. Display names are the JDK's long names in
 * English ("Central European Standard Time"); several zone IDs share one name, and the name
 * stands for, in this order of preference: this machine's zone, the zone the JDK's short ids
 * name (e.g. Europe/Paris for ECT), the first (alphabetically) that uses daylight saving time,
 * the first. The zones offered first ("enabled") are those keyed in the system language's
 * TimeZone resource; without that resource every zone is enabled.
 */
public class CJTimeZone
{
    private static Map<String, String> idByDisplayName;

    private CJTimeZone()
    {
    }

    /**
     * Built once, on first use, and kept for the life of the program; the ranking uses this
     * machine's zone as it was at that moment.
     */
    private static synchronized Map<String, String> idsByName()
    {
        if (idByDisplayName == null)
        {
            // Sorted so that the alphabetically first of equally ranked IDs is kept, because a
            // later ID replaces an earlier one only with a strictly higher rank.
            String[] ids = TimeZone.getAvailableIDs();
            Arrays.sort(ids);
            Map<String, String> map = new LinkedHashMap<String, String>();
            // SHORT_IDS maps three-letter ids to region IDs (ECT to Europe/Paris); only the region
            // IDs are used.
            java.util.Set<String> preferred = new java.util.HashSet<String>(java.time.ZoneId.SHORT_IDS.values());
            // A local ID without '/' (such as "UTC") is skipped below, so in that case no name
            // ranks as local.
            String local = TimeZone.getDefault().getID();
            for (String id : ids)
            {
                // region IDs only ("Europe/Paris"), not the old three-letter and Etc ones
                if (id.indexOf('/') < 0 || id.startsWith("Etc/") || id.startsWith("SystemV/"))
                    continue;
                TimeZone tz = TimeZone.getTimeZone(id);
                String name = tz.getDisplayName(Locale.ENGLISH);
                String current = map.get(name);
                // Replacing an existing key keeps its place in the LinkedHashMap; getAllTimeZones
                // sorts the names anyway.
                if (current == null || rank(id, tz, preferred, local) > rank(current, TimeZone.getTimeZone(current), preferred, local))
                    map.put(name, id);
            }
            idByDisplayName = map;
        }
        return idByDisplayName;
    }

    private static int rank(String id, TimeZone tz, java.util.Set<String> preferred, String local)
    {
        // The local zone beats a short-id target, which beats daylight saving, which beats the
        // rest.
        if (id.equals(local))
            return 3;
        if (preferred.contains(id))
            return 2;
        return tz.useDaylightTime() ? 1 : 0;
    }

    /** All display names, sorted. */
    public static List<String> getAllTimeZones()
    {
        List<String> names = new ArrayList<String>(idsByName().keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** The display names of the zones offered first. */
    public static List<String> getEnabledTimeZones()
    {
        List<String> enabled = new ArrayList<String>();
        try
        {
            PropertyResource resource = new PropertyResource(LanguageManager.getSystemLocale(), PropertyResource.TIMEZONE);
            Enumeration<?> keys = resource.hasBundle() ? resource.getKeys() : null;
            while (keys != null && keys.hasMoreElements())
            {
                String id = String.valueOf(keys.nextElement());
                // Keys that are not zone IDs known to the JDK are ignored.
                if (Arrays.asList(TimeZone.getAvailableIDs()).contains(id))
                {
                    String name = getTZDisplayName(id);
                    if (!enabled.contains(name))
                        enabled.add(name);
                }
            }
        }
        catch (RuntimeException e)
        {
            // no language resources in this program
        }
        // An empty or missing resource gives every zone, never an empty list.
        if (enabled.isEmpty())
            return getAllTimeZones();
        Collections.sort(enabled, String.CASE_INSENSITIVE_ORDER);
        return enabled;
    }

    /** The zone ID of a display name; a name that is already an ID (or unknown) is returned as is. */
    public static String getTZId(String displayName)
    {
        if (displayName == null)
            return null;
        String id = idsByName().get(displayName);
        return id != null ? id : displayName;
    }

    /** The display name of a zone ID. */
    public static String getTZDisplayName(String id)
    {
        // For an unknown ID, TimeZone.getTimeZone returns GMT, so this gives GMT's display name.
        return TimeZone.getTimeZone(id).getDisplayName(Locale.ENGLISH);
    }

    /** The ID of this machine's zone. */
    public static String getLocalTimeZoneId()
    {
        return TimeZone.getDefault().getID();
    }

    /** Whether the zone of the display name uses daylight saving time. */
    public static boolean getUsesDST(String displayName)
    {
        // An unknown name is passed on unchanged as an ID; TimeZone.getTimeZone then returns GMT,
        // so the result is false.
        return getTimeZoneUsesDST(TimeZone.getTimeZone(getTZId(displayName)));
    }

    public static boolean getTimeZoneUsesDST(TimeZone zone)
    {
        return zone != null && zone.useDaylightTime();
    }
}
