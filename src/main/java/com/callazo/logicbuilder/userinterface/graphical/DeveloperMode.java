/*
 * Keeps a developer-mode flag in user Preferences under this class's package node. The constructor
 * reads the flag once, and each set writes it straight back. The static initializer creates the
 * instance returned by getInstance; the constructor is public, so any other instance holds its own
 * copy.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import java.util.prefs.Preferences;

/**
 * This class is the gatekeeper for 'Developer Mode' access
 *
 */
public class DeveloperMode
{
    private boolean developerModeEnabled = false;
    private static final String DEVELOPER_MODE_PREF_ID = "is-developer-mode-enabled";

    private static DeveloperMode singletonInstance = null;

    static
    {
        singletonInstance = new DeveloperMode();
    }

    public DeveloperMode()
    {
        Preferences prefs = Preferences.userNodeForPackage(DeveloperMode.class);
        // If the key is absent, the field's initial false is kept.
        developerModeEnabled = prefs.getBoolean(DEVELOPER_MODE_PREF_ID, developerModeEnabled);
    }

    public static DeveloperMode getInstance()
    {
        return singletonInstance;
    }

    public boolean isDeveloperModeEnabled()
    {
        return developerModeEnabled;
    }

    public void setDeveloperModeEnabled(boolean enabled)
    {
        developerModeEnabled = enabled;
        Preferences prefs = Preferences.userNodeForPackage(DeveloperMode.class);
        prefs.putBoolean(DEVELOPER_MODE_PREF_ID, enabled);
    }

}
