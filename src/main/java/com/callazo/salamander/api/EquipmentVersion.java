package com.callazo.salamander.api;

/**
 * Version of a piece of equipment in a SAL library: a major part and an optional minor part,
 * written "major.minor" (for example "2.3"); either part may be empty.
 */
public class EquipmentVersion implements Comparable<EquipmentVersion>
{
    private final String majorVersion;
    private final String minorVersion;

    public EquipmentVersion(String majorVersion, String minorVersion)
    {
        this.majorVersion = majorVersion == null ? "" : majorVersion.trim();
        this.minorVersion = minorVersion == null ? "" : minorVersion.trim();
    }

    /**
     * Splits a full version at its first '.'; text without a '.' is all major version.
     */
    public EquipmentVersion(String fullVersion)
    {
        String text = fullVersion == null ? "" : fullVersion.trim();
        // Only the first '.' splits: "1.2.3" gives major "1" and minor "2.3", which then compares
        // as text.
        int dot = text.indexOf('.');
        if (dot < 0)
        {
            majorVersion = text;
            minorVersion = "";
        }
        else
        {
            majorVersion = text.substring(0, dot);
            minorVersion = text.substring(dot + 1);
        }
    }

    public String getMajorVersion()
    {
        return majorVersion;
    }

    public String getMinorVersion()
    {
        return minorVersion;
    }

    /**
     * "major.minor", or just the part that is present.
     */
    public String getFullVersion()
    {
        if (minorVersion.length() == 0)
            return majorVersion;
        if (majorVersion.length() == 0)
            return minorVersion;
        return majorVersion + "." + minorVersion;
    }

    /**
     * Compares the major parts, then the minor parts; parts made of digits compare as numbers,
     * others as text (a missing part sorts first).
     */
    @Override
    public int compareTo(EquipmentVersion other)
    {
        int result = comparePart(majorVersion, other.majorVersion);
        return result != 0 ? result : comparePart(minorVersion, other.minorVersion);
    }

    private static int comparePart(String a, String b)
    {
        if (a.equals(b))
            return 0;
        // An empty part sorts first, so "2" comes before "2.0" and the two are not equal.
        if (a.length() == 0)
            return -1;
        if (b.length() == 0)
            return 1;
        // BigInteger handles digit strings of any length, and "02" equals "2".
        if (a.matches("\\d+") && b.matches("\\d+"))
            return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof EquipmentVersion && compareTo((EquipmentVersion) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Strips leading zeros from each dotted number so versions equal by compareTo hash alike:
        // "02.010" hashes as "2.10", and "00" stays "0".
        return getFullVersion().replaceAll("(^|\\.)0+(\\d)", "$1$2").hashCode();
    }

    @Override
    public String toString()
    {
        return getFullVersion();
    }
}
