package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers told when a field became active or inactive (shown or hidden, used or not),
 * as opposed to a change of its value.
 */
public class ActiveFieldStateChangeObserverLord
{
    /**
     * Told that the active state of a field changed.
     */
    public interface ActiveStateChangeObserver
    {
        void activeStateChanged();
    }

    /**
     * Copy-on-write, so an observer may add or remove observers while being told; the loop then
     * walks the list as it stood when it began.
     */
    private final List<ActiveStateChangeObserver> observers = new CopyOnWriteArrayList<ActiveStateChangeObserver>();

    public void addEditorFieldValueChangeObserver(ActiveStateChangeObserver observer)
    {
        // Null and observers already held are ignored, so each observer is told once per change.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public void removeEditorFieldValueChangeObserver(ActiveStateChangeObserver observer)
    {
        observers.remove(observer);
    }

    public void removeAllObservers()
    {
        observers.clear();
    }

    /**
     * Tells the observers that the active state changed.
     */
    public void activeStateChanged()
    {
        for (ActiveStateChangeObserver observer : observers)
            observer.activeStateChanged();
    }
}
