/*
 * Lists the supported zone detection strategies, each carrying a stored name, a resource key and
 * one RegionDetector created with the constant. getType maps a name to a constant
 * case-insensitively and falls back to AlternatingZoneColors; save and restore keep the chosen
 * name in the user Preferences node for this package under a single key.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.association.detection.RegionDetector;
import com.callazo.green.builder.foundation.association.detection.ZoneDetectorAlternatingZoneColors;
import com.callazo.green.builder.foundation.association.detection.ZoneDetectorZoneBorderColor;

import java.util.prefs.Preferences;

public enum ZoneDetectionType
{
    AlternatingZoneColors("alternating-zone-colors", "image-association.zone-detection.fill-color.name", new ZoneDetectorAlternatingZoneColors()),
    ZoneBorderColor("zone-border-color", "image-association.zone-detection.border-color.name", new ZoneDetectorZoneBorderColor());

    private String name;
    private String resourceKey;
    private RegionDetector regionDetector;

    public String getName()
    {
        return name;
    }

    public String getResourceKey()
    {
        return resourceKey;
    }

    public RegionDetector getRegionDetector()
    {
        return regionDetector;
    }

    ZoneDetectionType(String name, String resourceKey, RegionDetector regionDetector)
    {
        this.name = name;
        this.resourceKey = resourceKey;
        this.regionDetector = regionDetector;
    }

    /**
     * Matching ignores case, so "ZONE-BORDER-COLOR" returns ZoneBorderColor. A null or unknown
     * name matches nothing and yields the default.
     */
    public static ZoneDetectionType getType(String name)
    {
        ZoneDetectionType[] types = ZoneDetectionType.values();
        for(ZoneDetectionType type : types)
        {
            if(type.getName().equalsIgnoreCase(name))
                return type;
        }
        return defaultType;
    }

    /**
     * Assigned during class initialization after the constants are built; it is the fallback for
     * unknown, null or missing names.
     */
    private static ZoneDetectionType defaultType = AlternatingZoneColors;

    public static ZoneDetectionType getDefaultType()
    {
        return defaultType;
    }

    /**
     * Overwrites any previously saved choice, since every type uses the same preference key.
     */
    public void save()
    {
        Preferences prefs = Preferences.userNodeForPackage(ZoneDetectionType.class);
        prefs.put("zone-border-detection-type", getName());
    }

    public static ZoneDetectionType restore()
    {
        Preferences prefs = Preferences.userNodeForPackage(ZoneDetectionType.class);
        // A missing key yields the default name, and a stored name that no longer matches a
        // constant also falls back to the default through getType.
        String name = prefs.get("zone-border-detection-type", defaultType.getName());
        return getType(name);
    }
}
