package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * The model of one editable property, independent of any UI: its value, whether it may be edited,
 * and the error of its current value. UIs register to redraw when its state changes; observers
 * register to hear when its value changes.
 */
public interface EditorField
{
    /**
     * A UI showing the field; updateState is called whenever the field's value, error or enabled
     * state changes.
     */
    interface EditorFieldUI
    {
        void updateState();
    }

    /**
     * Told after the value of the field changed.
     */
    interface EditorFieldValueChangeObserver
    {
        void valueChanged();
    }

    boolean isEnabled();

    /**
     * @return the error of the current value, or null if it has none
     */
    EditorFieldError getError();

    void addEditorFieldUI(EditorFieldUI editorFieldUI);

    void removeEditorFieldUI(EditorFieldUI editorFieldUI);

    void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver observer);

    void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver observer);

    /**
     * Sets an error found outside the field (for example a conflict with another field).
     */
    default void setError(EditorFieldError error)
    {
        // Fields that do not override this throw when given an outside error; only overriding
        // fields accept one.
        throw new UnsupportedOperationException(getClass().getName() + " keeps no outside error");
    }

    /**
     * Clears the error of the field until its value is checked again.
     */
    default void removeError()
    {
        // Same rule as setError: a field without an override throws here too.
        throw new UnsupportedOperationException(getClass().getName() + " keeps no outside error");
    }

    /**
     * @return whether the value differs from the one the field started with
     */
    default boolean hasMadeChanges()
    {
        // By default a field never reports changes; fields that keep an original value, such as
        // BasicBooleanEditorField, override this.
        return false;
    }

    /**
     * Releases the UIs and observers of the field.
     */
    void cleanup();
}
