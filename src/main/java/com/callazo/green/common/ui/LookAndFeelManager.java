package com.callazo.green.common.ui;

import javax.swing.UIManager;

/**
 * Sets the Swing look and feel of the desktop tools.
 */
public class LookAndFeelManager
{
    /** The look and feel of the operating system. */
    public static final String NATIVE_LAF = "native";

    /** The cross-platform Java look and feel. */
    public static final String JAVA_LAF = "java";

    /**
     * Only static methods; no instances are made.
     */
    private LookAndFeelManager()
    {
    }

    /**
     * @param lookAndFeel NATIVE_LAF, JAVA_LAF or the class name of a look and feel
     * @return false if it could not be set (the former one stays)
     */
    public static boolean setLookAndFeel(String lookAndFeel)
    {
        // Components created before the change keep their old UI delegates, so this is meant to be
        // called before windows are built.
        String className;
        if (NATIVE_LAF.equals(lookAndFeel))
            className = UIManager.getSystemLookAndFeelClassName();
        else if (JAVA_LAF.equals(lookAndFeel))
            className = UIManager.getCrossPlatformLookAndFeelClassName();
        else
            className = lookAndFeel;
        // Any failure, including a class name that cannot be loaded, is printed to stderr and
        // gives false.
        try
        {
            UIManager.setLookAndFeel(className);
            return true;
        }
        catch (Exception e)
        {
            System.err.println("Cannot set the look and feel " + className + ": " + e);
            return false;
        }
    }

    /**
     * @return whether the file chooser of the current look and feel shows its own shortcut bar
     *         (the Windows one does)
     */
    public static boolean doesFileChooserHaveShortcutsAlready()
    {
        // Matched by class name, so any look and feel whose class name contains "Windows" counts.
        return UIManager.getLookAndFeel().getClass().getName().contains("Windows");
    }
}
