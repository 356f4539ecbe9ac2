package com.callazo.green.common.ui;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import com.callazo.green.common.foundation.MostRecentlyUsedList;

import javax.swing.JFileChooser;
import javax.swing.JSplitPane;

/**
 * Remembers user interface settings between runs in the user preferences: window bounds, file
 * chooser directories, split pane dividers and plain values. Settings are kept in the preferences
 * node of the owner class's package, under keys made of the given id (and a suffix for the kind of
 * setting), which keeps them within Preferences.MAX_KEY_LENGTH.
 */
public class PreferencesAssistant
{
    /**
     * Suffixes keep the kinds of setting apart under one id. Plain settings use the bare id, so an
     * id like "x.bounds" would share a key with the bounds of window "x".
     */
    private static final String BOUNDS = ".bounds";
    private static final String DIRECTORY = ".directory";
    private static final String FILE = ".file";
    private static final String DIVIDER = ".divider";

    private PreferencesAssistant()
    {
    }

    private static Preferences node(Class<?> owner)
    {
        return Preferences.userNodeForPackage(owner);
    }

    private static String key(Class<?> owner, String id)
    {
        return id;
    }

    /**
     * Stores the window's position and size.
     */
    public static void saveSettings(Window window, String id, Class<?> owner)
    {
        Rectangle bounds = window.getBounds();
        // Stored as "x,y,width,height", for example "10,20,800,600".
        node(owner).put(key(owner, id) + BOUNDS, bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
    }

    /**
     * Gives the window its stored position and size, if any were stored.
     */
    public static void restoreSettings(Window window, String id, Class<?> owner)
    {
        String value = node(owner).get(key(owner, id) + BOUNDS, null);
        if (value == null)
        {
            return;
        }
        String[] parts = value.split(",");
        // Anything other than four comma-separated parts is ignored and leaves the window as it
        // is.
        if (parts.length != 4)
        {
            return;
        }
        try
        {
            // The bounds are applied as stored, whatever screens are attached now.
            window.setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        }
        catch (NumberFormatException e)
        {
            // a damaged setting is ignored
        }
    }

    /**
     * Stores the chooser's current directory, and with rememberSelectedFile also its selected file.
     */
    public static void saveSettings(JFileChooser chooser, String id, Class<?> owner, boolean rememberSelectedFile)
    {
        Preferences preferences = node(owner);
        if (chooser.getCurrentDirectory() != null)
        {
            // Stored as an absolute path, so it does not depend on the working directory of the
            // next run.
            preferences.put(key(owner, id) + DIRECTORY, chooser.getCurrentDirectory().getAbsolutePath());
        }
        if (rememberSelectedFile && chooser.getSelectedFile() != null)
        {
            preferences.put(key(owner, id) + FILE, chooser.getSelectedFile().getAbsolutePath());
        }
    }

    public static void saveSettings(JFileChooser chooser, String id, Class<?> owner)
    {
        saveSettings(chooser, id, owner, false);
    }

    /**
     * Puts the chooser in its stored directory, and selects its stored file if that still exists.
     */
    public static void restoreSettings(JFileChooser chooser, String id, Class<?> owner)
    {
        Preferences preferences = node(owner);
        String directory = preferences.get(key(owner, id) + DIRECTORY, null);
        // A directory that has since been removed or replaced by a file is skipped.
        if (directory != null && new File(directory).isDirectory())
        {
            chooser.setCurrentDirectory(new File(directory));
        }
        String file = preferences.get(key(owner, id) + FILE, null);
        // The file is only remembered when saved with rememberSelectedFile.
        if (file != null && new File(file).exists())
        {
            chooser.setSelectedFile(new File(file));
        }
    }

    public static void saveSettings(JSplitPane splitPane, String id, Class<?> owner)
    {
        node(owner).putInt(key(owner, id) + DIVIDER, splitPane.getDividerLocation());
    }

    public static void restoreSettings(JSplitPane splitPane, String id, Class<?> owner)
    {
        // -1 means nothing stored; a stored negative location is ignored as well.
        int location = node(owner).getInt(key(owner, id) + DIVIDER, -1);
        if (location >= 0)
        {
            splitPane.setDividerLocation(location);
        }
    }

    public static void saveSetting(String id, String value, Class<?> owner)
    {
        if (value == null)
        {
            // Removing the key makes getSetting return its default again.
            node(owner).remove(key(owner, id));
        }
        else
        {
            node(owner).put(key(owner, id), value);
        }
    }

    /**
     * @return the stored value, or the default if none is stored
     */
    public static String getSetting(String id, String defaultValue, Class<?> owner)
    {
        return node(owner).get(key(owner, id), defaultValue);
    }

    public static void saveBoolean(String id, boolean value, Class<?> owner)
    {
        node(owner).putBoolean(key(owner, id), value);
    }

    public static boolean getBoolean(String id, boolean defaultValue, Class<?> owner)
    {
        return node(owner).getBoolean(key(owner, id), defaultValue);
    }

    /**
     * Stores the paths of the recently used list, newest first.
     */
    public static void saveSettings(MostRecentlyUsedList list, String id, Class<?> owner)
    {
        // Paths are joined with newlines, so a path that itself contains a newline comes back
        // split in two.
        saveSetting(id, String.join("\n", list.getPaths()), owner);
    }

    public static void restoreSettings(MostRecentlyUsedList list, String id, Class<?> owner)
    {
        String value = getSetting(id, null, owner);
        // An empty list is stored as "" and restoring it leaves the list unchanged.
        if (value != null && !value.isEmpty())
        {
            list.setPaths(Arrays.asList(value.split("\n")));
        }
    }
}
