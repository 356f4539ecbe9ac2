package com.callazo.green.common.foundation.permissions;

/**
 * Version of the permissions marker format.
 */
public enum Version
{
    /**
     * Order matters because isEarlierVersion compares declaration order, so a new version goes
     * after TWO_ZERO.
     */
    ONE_ZERO,
    TWO_ZERO;

    public static final Version CURRENT = TWO_ZERO;

    /**
     * @return whether this version comes before the other
     */
    public boolean isEarlierVersion(Version other)
    {
        // For example, ONE_ZERO.isEarlierVersion(CURRENT) is true; a version is never earlier than
        // itself.
        return compareTo(other) < 0;
    }
}
