package com.callazo.green.common.foundation.serialize;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The format version new files are saved in, kept in the user preferences of the owning class's
 * package. Starts without permissions, the format this build writes (a user who chooses
 * permissions stores that choice).
 */
public class DefaultFormatVersion
{
    /**
     * This is the preferences key. Renaming it loses every stored choice, and the version falls
     * back to WithoutPermissions.
     */
    private static final String KEY = "default-format-version";

    private final Preferences preferences;
    private FormatVersion formatVersion;

    public DefaultFormatVersion(Class<?> owner)
    {
        preferences = Preferences.userNodeForPackage(owner);
        // A missing or unrecognised stored key gives WithoutPermissions.
        formatVersion = FormatVersion.getFromKey(preferences.get(KEY, null), FormatVersion.WithoutPermissions);
    }

    public FormatVersion getFormatVersion()
    {
        return formatVersion;
    }

    public void setFormatVersion(FormatVersion formatVersion)
    {
        // The change is kept only in memory until save() is called.
        this.formatVersion = formatVersion;
    }

    /**
     * Stores the current version in the preferences.
     */
    public void save()
    {
        preferences.put(KEY, formatVersion.getKey());
        try
        {
            // Flushing writes the value now. A failed write is only printed, and the value in
            // memory stays as set.
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
        }
    }
}
