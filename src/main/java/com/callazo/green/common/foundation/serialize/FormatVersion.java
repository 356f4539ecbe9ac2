package com.callazo.green.common.foundation.serialize;

/**
 * The file format versions of the builder files: before permissions existed, and with
 * permissions. The key is written in the files and is also the resource key of the version's
 * display text.
 */
public enum FormatVersion
{
    /**
     * These keys are written into files, so an existing constant's key must stay the same or older
     * files stop being recognised.
     */
    WithoutPermissions("4.0", false),
    WithPermissions("5.0", true);

    private final String key;
    private final boolean permissionsEnabled;

    private FormatVersion(String key, boolean permissionsEnabled)
    {
        this.key = key;
        this.permissionsEnabled = permissionsEnabled;
    }

    public String getKey()
    {
        return key;
    }

    public boolean arePermissionsEnabled()
    {
        return permissionsEnabled;
    }

    /**
     * @param key key as written in a file
     * @param defaultVersion returned when the key is null or unknown
     */
    public static FormatVersion getFromKey(String key, FormatVersion defaultVersion)
    {
        for (FormatVersion version : values())
        {
            // Calling equals on the constant's key makes a null key match nothing, so null falls
            // through to the default.
            if (version.key.equals(key))
            {
                return version;
            }
        }
        return defaultVersion;
    }
}
