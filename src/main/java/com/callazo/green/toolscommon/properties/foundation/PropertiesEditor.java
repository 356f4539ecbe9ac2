package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.List;

/**
 * The model of a properties dialog: its editor fields, the most severe error among them, and
 * whether it is busy. UIs observe it to enable their buttons; observers of the end of editing are
 * told whether the settings were saved.
 *
 * @param <F> type of the fields
 */
public interface PropertiesEditor<F extends EditorField>
{
    /**
     * Told when the most severe error of the fields or the busy state changed.
     */
    interface PropertiesEditorObserver
    {
        /**
         * Receives the new most severe level.
         */
        void notificationErrorStatusChanged(ErrorLevel errorLevel);

        void notificationBusyStatusChanged(boolean isBusy);
    }

    /**
     * Adds a field; a field added twice is kept once.
     */
    void add(F editorField);

    List<F> getEditorFields();

    /**
     * In BasicPropertiesEditor this is whether the editor was made editable.
     */
    boolean isEnabled();

    /**
     * @return the most severe error level of the fields, None if they have no error
     */
    ErrorLevel getMostSevereError();

    /**
     * Works out the most severe error of the fields again, for when a field's error changed
     * without a change of its value, and tells the observers if it changed.
     */
    void errorStatusChanged();

    /**
     * True if any field has changed.
     */
    boolean hasMadeChanges();

    boolean isBusy();

    /**
     * @param notifyNow whether to tell the observer the current state at once
     */
    void addPropertiesEditorObserver(PropertiesEditorObserver observer, boolean notifyNow);

    void removePropertiesEditorObserver(PropertiesEditorObserver observer);

    /**
     * A raw observer type, so any editor type is accepted.
     */
    void addEditingCompleteObserver(EditingCompleteObserver observer);

    void removeEditingCompleteObserver(EditingCompleteObserver observer);

    /**
     * Releases the fields and the observers.
     */
    void cleanup();
}
