package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers told which field's value changed, for fields whose value other fields
 * depend on.
 */
public class FieldValueObserverLord
{
    /**
     * Told that the value of a field changed.
     */
    public interface ValueChangedObserver
    {
        void valueChanged(EditorField editorField);
    }

    /**
     * Copy-on-write, so observers can be added or removed while a change is being reported.
     */
    private final List<ValueChangedObserver> observers = new CopyOnWriteArrayList<ValueChangedObserver>();

    public void addValueChangedObserver(ValueChangedObserver observer)
    {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public void removeValueChangedObserver(ValueChangedObserver observer)
    {
        observers.remove(observer);
    }

    public void removeAllObservers()
    {
        observers.clear();
    }

    /**
     * The field is passed along, so one observer can listen to several fields and tell which one
     * changed.
     */
    public void notifyValueChange(EditorField editorField)
    {
        for (ValueChangedObserver observer : observers)
            observer.valueChanged(editorField);
    }
}
