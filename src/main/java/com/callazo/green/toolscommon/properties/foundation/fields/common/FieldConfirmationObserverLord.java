package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers told that a field must be confirmed by the user before the editor can save
 * (so a UI can show the field).
 */
public class FieldConfirmationObserverLord
{
    /**
     * Told that the field needs the user's confirmation.
     */
    public interface FieldConfirmationObserver
    {
        void fieldConfirmationNeeded(EditorField field);
    }

    /**
     * Copy-on-write, so observers can unregister while being told without disturbing the loop.
     */
    private final List<FieldConfirmationObserver> observers = new CopyOnWriteArrayList<FieldConfirmationObserver>();

    public void addFieldConfirmationObserver(FieldConfirmationObserver observer)
    {
        // Null and observers already held are ignored, so each is told once per field.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public void removeFieldConfirmationObserver(FieldConfirmationObserver observer)
    {
        observers.remove(observer);
    }

    public void fieldConfirmationNeeded(EditorField field)
    {
        for (FieldConfirmationObserver observer : observers)
            observer.fieldConfirmationNeeded(field);
    }
}
