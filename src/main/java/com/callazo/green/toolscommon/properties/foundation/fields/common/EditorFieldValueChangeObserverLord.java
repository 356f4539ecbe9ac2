/*
 * Keeps the value change observers of one editor field and calls valueChanged on each of them, in
 * the order they were added, when notifyValueChanged runs. Because the list is copy-on-write, an
 * observer may remove itself inside valueChanged; the current loop still finishes over the old
 * snapshot.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the value change observers of an editor field and tells them when its value changed.
 */
public class EditorFieldValueChangeObserverLord
{
    private final List<EditorField.EditorFieldValueChangeObserver> observers = new CopyOnWriteArrayList<EditorField.EditorFieldValueChangeObserver>();

    public void addEditorFieldValueChangeObserver(EditorField.EditorFieldValueChangeObserver observer)
    {
        // Null is ignored, and contains uses equals, so each distinct observer is told at most
        // once per change.
        if (observer != null && !observers.contains(observer))
        {
            observers.add(observer);
        }
    }

    public void removeEditorFieldValueChangeObserver(EditorField.EditorFieldValueChangeObserver observer)
    {
        observers.remove(observer);
    }

    public void removeAll()
    {
        observers.clear();
    }

    public void notifyValueChanged()
    {
        for (EditorField.EditorFieldValueChangeObserver observer : observers)
        {
            observer.valueChanged();
        }
    }
}
