package com.callazo.green.common.ui.earlyaccess;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * The warning shown when an early access (not yet released) feature is used. Whether it is shown
 * is a user preference ("display-warning", on by default) that developers can turn off.
 */
public class EarlyAccessWarningDialog
{
    /**
     * Key under this package's node in the user preferences. Renaming it loses every user's saved
     * choice, so the warning shows again.
     */
    private static final String DISPLAY_WARNING = "display-warning";

    private EarlyAccessWarningDialog()
    {
    }

    private static Preferences preferences()
    {
        // The node is per user and per package, so the setting lasts across runs.
        return Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
    }

    /**
     * @return whether the warning is shown
     */
    public static boolean displayWarning()
    {
        // Defaults to true, so the warning shows until someone turns it off.
        return preferences().getBoolean(DISPLAY_WARNING, true);
    }

    /**
     * Turns the warning on or off.
     */
    public static void displayWarning(boolean display)
    {
        preferences().putBoolean(DISPLAY_WARNING, display);
    }

    /**
     * Shows the warning about the feature over the parent, unless it is turned off.
     */
    public static void showIfEnabled(Component parent, String featureName)
    {
        if (!displayWarning())
            return;
        JOptionPane.showMessageDialog(parent, featureName + " is an early access feature. It may change or be removed in a later release.",
                "Early Access", JOptionPane.WARNING_MESSAGE);
    }
}
