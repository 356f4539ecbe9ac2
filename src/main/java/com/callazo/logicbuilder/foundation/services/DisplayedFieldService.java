package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;

/**
 * Provides a service that notifies DisplayedFieldEditors when one of them makes changes to deal with the code that
 * manipulates those changes. The editor that caused a change is not notified of it.
 * <p/>
 * It works something like the Observer pattern but a bit differently.
 * Note that all the methods are also "static" for fairly obvious reasons.
 */
public class DisplayedFieldService {
    /**
     * Shared by all editors, so a change in any editor reaches every other registered editor
     * across the program.
     */
    private static ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * This is an Observer position
     */
    public static void addDisplayedFieldEditor(DisplayedFieldEditor editor, boolean synch) {
        observableOverlord.addObserver(editor, synch);
    }

    /**
     * This is an Observer position
     */
	public static void removeDisplayedFieldEditor(DisplayedFieldEditor editor) {
        observableOverlord.removeObserver(editor);
    }


    /**
     * This is the notify position
     *
     * @param editorThatCausedTheChange The source of the change
     * @param editedObject              The object the editor is currently editing
     */
	public static void notifyDisplayedFieldChanged(DisplayedFieldEditor editorThatCausedTheChange, Definitionable editedObject) {
        observableOverlord.notifyObservers(new Notification(editorThatCausedTheChange, editedObject));
    }



    /**
     * One change event. Each registered editor is told of the edited object except the editor that
     * made the change.
     */
    private static class Notification implements ObserverNotification {
        private DisplayedFieldEditor editorThatCausedTheChange;
        private Definitionable editedObject;

        private Notification(DisplayedFieldEditor editorThatCausedTheChange, Definitionable editedObject) {
            this.editorThatCausedTheChange = editorThatCausedTheChange;
            this.editedObject = editedObject;
        }

        public void notify(Object observer) {
            // An identity check, so only that exact editor instance is skipped.
            if (editorThatCausedTheChange != observer) {
                ((DisplayedFieldEditor) observer).notificationOfDisplayedFieldChange(editedObject);
            }
        }
    }
}
