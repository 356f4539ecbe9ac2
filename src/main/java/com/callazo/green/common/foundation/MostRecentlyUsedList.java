package com.callazo.green.common.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The paths of the files used last, newest first, holding at most a maximum number. Adding a file
 * already in the list moves it to the front. Listeners are told of every change.
 */
public class MostRecentlyUsedList
{
    private final int maximumSize;
    private final List<String> paths = new ArrayList<String>();
    private final List<MostRecentlyUsedListener> listeners = new ArrayList<MostRecentlyUsedListener>();

    public MostRecentlyUsedList(int maximumSize)
    {
        if (maximumSize < 1)
            throw new IllegalArgumentException("maximum size must be at least 1");
        this.maximumSize = maximumSize;
    }

    public int getMaximumSize()
    {
        return maximumSize;
    }

    /**
     * @param notifyNow whether to tell the listener at once, so it can build from the current list
     */
    public void addListener(MostRecentlyUsedListener listener, boolean notifyNow)
    {
        // A listener is kept once; with notifyNow it is still called even when it was already
        // registered.
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (notifyNow)
            listener.mostRecentlyUsedChanged();
    }

    public void removeListener(MostRecentlyUsedListener listener)
    {
        listeners.remove(listener);
    }

    private void fireChanged()
    {
        // A copy is walked so that a listener may add or remove listeners while it is being told.
        for (MostRecentlyUsedListener listener : new ArrayList<MostRecentlyUsedListener>(listeners))
            listener.mostRecentlyUsedChanged();
    }

    public void addFile(File file)
    {
        addPath(file.getAbsolutePath());
    }

    /**
     * Puts the path at the front, removing an earlier entry of the same path and the oldest entries
     * beyond the maximum size.
     */
    public void addPath(String path)
    {
        // Null and empty paths are ignored, and no listener is told.
        if (path == null || path.isEmpty())
            return;
        // Removing first keeps each path once, so re-adding moves it to the front. With a maximum
        // of 3 and A, B, C, adding B gives B, A, C.
        paths.remove(path);
        paths.add(0, path);
        // With a maximum of 3 and A, B, C, adding D gives D, A, B.
        while (paths.size() > maximumSize)
            paths.remove(paths.size() - 1);
        fireChanged();
    }

    public void removePath(String path)
    {
        if (paths.remove(path))
            fireChanged();
    }

    /**
     * Removes the paths whose files no longer exist.
     */
    public void validate()
    {
        boolean changed = false;
        for (Iterator<String> iterator = paths.iterator(); iterator.hasNext(); )
        {
            if (!new File(iterator.next()).exists())
            {
                iterator.remove();
                changed = true;
            }
        }
        // Listeners are told once, however many paths were dropped.
        if (changed)
            fireChanged();
    }

    public void clearMostRecentlyUsedList()
    {
        if (paths.isEmpty())
            return;
        paths.clear();
        fireChanged();
    }

    public boolean isEmpty()
    {
        return paths.isEmpty();
    }

    public int size()
    {
        return paths.size();
    }

    /**
     * @return the paths, newest first
     */
    public List<String> getPaths()
    {
        // A snapshot: later changes to the list do not show in it.
        return Collections.unmodifiableList(new ArrayList<String>(paths));
    }

    /**
     * @return an iterator over the paths (Strings), newest first
     */
    public Iterator iterator()
    {
        return getPaths().iterator();
    }

    /**
     * Replaces the paths, keeping the first maximum-size ones, without checking that they exist.
     */
    public void setPaths(List<String> newPaths)
    {
        paths.clear();
        // Null, empty and repeated paths are skipped, and only the first maximum-size valid ones
        // are kept.
        for (String path : newPaths)
            if (path != null && !path.isEmpty() && !paths.contains(path) && paths.size() < maximumSize)
                paths.add(path);
        // Listeners are told even when the paths are the same as before.
        fireChanged();
    }
}
