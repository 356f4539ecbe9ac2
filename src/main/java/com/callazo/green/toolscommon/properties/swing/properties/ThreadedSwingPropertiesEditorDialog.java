/*
 * Runs a properties dialog whose completion of editing happens on a background thread. The buttons
 * are disabled and the wait cursor shows until the result comes back on the event thread. The
 * dialog's position and size are restored after the base class places it. They are stored again
 * just before it hides, under the given owner class.
 */
package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.common.ui.PreferencesAssistant;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.SwingWorker;

/**
 * A properties editor dialog that completes editing (saving can take long) on a background thread
 * while the buttons are disabled and the wait cursor shows. It remembers its position and size
 * under the given class.
 */
public class ThreadedSwingPropertiesEditorDialog extends BasicSwingPropertiesEditorDialog
{
    private static final String PREFERENCES_ID = "properties-dialog";
    private final Class<?> preferencesOwner;

    public ThreadedSwingPropertiesEditorDialog(Window parent, Class<?> preferencesOwner)
    {
        super(parent);
        this.preferencesOwner = preferencesOwner;
    }

    protected void placeDialog()
    {
        super.placeDialog();
        // Runs after the base sizing, so stored settings win over the default or packed size.
        PreferencesAssistant.restoreSettings(getDialog(), PREFERENCES_ID, preferencesOwner);
    }

    protected void closeDialog()
    {
        // Saved before hiding, while the dialog still has its last position and size.
        PreferencesAssistant.saveSettings(getDialog(), PREFERENCES_ID, preferencesOwner);
        super.closeDialog();
    }

    protected void completeEditing(final boolean save)
    {
        final PropertiesSwingEditor editor = getCurrentEditor();
        // Closing the window and Escape check whether Cancel is enabled, so disabling the buttons
        // also blocks a second completion while one is running.
        setButtonsEnabled(false);
        getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Boolean, Void>()
        {
            protected Boolean doInBackground()
            {
                // Runs off the event thread, so a long save does not freeze the dialog.
                return editor.editingComplete(save);
            }

            protected void done()
            {
                getDialog().setCursor(Cursor.getDefaultCursor());
                boolean completed;
                try
                {
                    // Any exception from editingComplete counts as not completed. finishEditing
                    // then re-enables the buttons and keeps the dialog open.
                    completed = get();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    completed = false;
                }
                finishEditing(save, completed);
            }
        }.execute();
    }
}
