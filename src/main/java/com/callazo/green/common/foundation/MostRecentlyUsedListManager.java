package com.callazo.green.common.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A list of recently used files kept in the user preferences, so it lasts between runs: every
 * change is stored at once. Used for the re-open menus.
 */
public class MostRecentlyUsedListManager
{
    public static final int DEFAULT_SIZE = 5;
    private static final String KEY = "most-recently-used";
    /**
     * The paths are stored as one string joined by this separator and split on it when read.
     */
    private static final String SEPARATOR = "\n";

    private final Preferences preferences;
    private final MostRecentlyUsedList list;

    /**
     * @return a manager of the default size storing its list under the node of this package
     */
    public static MostRecentlyUsedListManager create()
    {
        return new MostRecentlyUsedListManager(Preferences.userNodeForPackage(MostRecentlyUsedListManager.class), DEFAULT_SIZE);
    }

    public MostRecentlyUsedListManager(Preferences preferences, int maximumSize)
    {
        this.preferences = preferences;
        this.list = new MostRecentlyUsedList(maximumSize);
        String stored = preferences.get(KEY, "");
        if (!stored.isEmpty())
            list.setPaths(Arrays.asList(stored.split(SEPARATOR)));
        // The store listener is added after loading, so loading does not write the list straight
        // back.
        list.addListener(this::store, false);
    }

    private void store()
    {
        // Each change writes the whole list again.
        preferences.put(KEY, String.join(SEPARATOR, list.getPaths()));
    }

    public void registerListener(MostRecentlyUsedListener listener)
    {
        list.addListener(listener, false);
    }

    public void unregisterListener(MostRecentlyUsedListener listener)
    {
        list.removeListener(listener);
    }

    public void addFile(File file)
    {
        if (file != null)
            list.addFile(file);
    }

    public void clear()
    {
        list.clearMostRecentlyUsedList();
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    /**
     * @return the paths, newest first
     */
    public List<String> getRecentlyUsedFilePaths()
    {
        // A copy the caller may change.
        return new ArrayList<String>(list.getPaths());
    }
}
