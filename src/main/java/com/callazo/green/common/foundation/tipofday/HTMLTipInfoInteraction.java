package com.callazo.green.common.foundation.tipofday;

import java.util.prefs.Preferences;

/**
 * Keeps an application's tip settings in the user preferences, under the application name and a
 * settings version (a new version starts again from the first tip, shown at startup).
 */
public class HTMLTipInfoInteraction implements TipOfTheDay.TipInfoInteraction
{
    private final Preferences preferences;
    private final String prefix;

    public HTMLTipInfoInteraction(String applicationName, int version)
    {
        this(Preferences.userNodeForPackage(HTMLTipInfoInteraction.class), applicationName, version);
    }

    public HTMLTipInfoInteraction(Preferences preferences, String applicationName, int version)
    {
        this.preferences = preferences;
        // For example, name "app" and version 2 give the keys "app.tips.2.show-at-startup" and
        // "app.tips.2.last-tip". A new version starts from the defaults.
        this.prefix = applicationName + ".tips." + version + ".";
    }

    public boolean isEnabledAtStartup()
    {
        // Tips are shown at startup unless the user turned them off.
        return preferences.getBoolean(prefix + "show-at-startup", true);
    }

    public void setEnabledAtStartup(boolean enabled)
    {
        preferences.putBoolean(prefix + "show-at-startup", enabled);
    }

    public int getLastTipIndex()
    {
        // -1 means no tip has been shown yet, so the next tip is the first.
        return preferences.getInt(prefix + "last-tip", -1);
    }

    public void setLastTipIndex(int index)
    {
        preferences.putInt(prefix + "last-tip", index);
    }
}
