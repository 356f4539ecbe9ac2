package com.callazo.green.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of the builder file formats or of the application, such as "2.5" or "8.0.002":
 * numbers separated by dots, compared number by number ("2.10" is greater than "2.9"; a missing
 * part counts as 0, so "4.1" equals "4.1.0"). Text after the numbers of a part (e.g. "2b") is
 * ignored in comparisons.
 */
public class BuilderVersion implements Comparable<BuilderVersion>
{
    private final String completeVersion;
    private final long[] parts;

    public BuilderVersion(String version)
    {
        // A null version counts as "0".
        completeVersion = version == null ? "0" : version.trim();
        List<Long> numbers = new ArrayList<Long>();
        for (String part : completeVersion.split("\\."))
        {
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end)))
                end++;
            // At most 18 digits are parsed, which always fits a long. "2b" gives 2, and "b" or ""
            // gives 0. "1..2" gives parts 1, 0, 2.
            numbers.add(end == 0 ? 0L : Long.parseLong(part.substring(0, Math.min(end, 18))));
        }
        parts = new long[numbers.size()];
        for (int i = 0; i < parts.length; i++)
            parts[i] = numbers.get(i);
    }

    /** The version as given. */
    public String getCompleteVersion()
    {
        return completeVersion;
    }

    public boolean isGreaterThan(BuilderVersion other)
    {
        // A null argument counts as lower: isGreaterThan(null) is true and isLessThan(null) is
        // false.
        return other == null || compareTo(other) > 0;
    }

    public boolean isLessThan(BuilderVersion other)
    {
        return other != null && compareTo(other) < 0;
    }

    /**
     * A null argument throws NullPointerException here.
     */
    public int compareTo(BuilderVersion other)
    {
        // The shorter version is padded with zeros: "4.1" against "4.1.0" compares 4=4, 1=1, 0=0,
        // giving 0.
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++)
        {
            long a = i < parts.length ? parts[i] : 0L;
            long b = i < other.parts.length ? other.parts[i] : 0L;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BuilderVersion && compareTo((BuilderVersion) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Trailing zero parts are dropped so that equal versions hash the same: "4.1" and "4.1.0"
        // both hash over 4, 1.
        int last = parts.length;
        while (last > 0 && parts[last - 1] == 0)
            last--;
        int h = 1;
        for (int i = 0; i < last; i++)
            h = 31 * h + Long.hashCode(parts[i]);
        return h;
    }

    @Override
    public String toString()
    {
        return completeVersion;
    }
}
