package com.callazo.green.builder.userinterface.graphical;

import java.util.prefs.Preferences;

/**
 * Whether the graphics builder runs in developer mode (showing the developer menu). The setting is
 * kept in the user's preferences and is off unless stored as on.
 */
public final class DeveloperMode
{
    private static final String DEVELOPER_MODE_PREF_ID = "is-developer-mode-enabled";
    /**
     * Created when the class loads. The stored value is read once then, so it is later changed
     * only through setDeveloperModeEnabled.
     */
    private static final DeveloperMode SINGLETON = new DeveloperMode();

    private boolean developerModeEnabled;

    private DeveloperMode()
    {
        developerModeEnabled = preferences().getBoolean(DEVELOPER_MODE_PREF_ID, false);
    }

    public static DeveloperMode singleton()
    {
        return SINGLETON;
    }

    public boolean isDeveloperModeEnabled()
    {
        return developerModeEnabled;
    }

    public void setDeveloperModeEnabled(boolean enabled)
    {
        developerModeEnabled = enabled;
        // The field and the stored preference are updated together, so the choice lasts across
        // runs.
        preferences().putBoolean(DEVELOPER_MODE_PREF_ID, enabled);
    }

    private static Preferences preferences()
    {
        return Preferences.userNodeForPackage(DeveloperMode.class);
    }
}
