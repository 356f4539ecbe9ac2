package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * A cancelable properties editor that saves through saveSettings: OK is refused while a field has
 * a fatal error, and after a successful save or a cancel the observers are told and the editor is
 * cleaned up.
 */
public abstract class AbstractCancelablePropertiesEditor<F extends EditorField> extends BasicPropertiesEditor<F>
        implements CancelablePropertiesEditor<F>
{
    protected AbstractCancelablePropertiesEditor(boolean isEditable)
    {
        super(isEditable);
    }

    /**
     * Saves the values of the fields.
     *
     * @return false if they could not be saved
     */
    protected abstract boolean saveSettings();

    public boolean editingComplete(boolean saveSettings)
    {
        if (saveSettings)
        {
            // OK with a fatal error is refused: the editor stays open, no observer is told and
            // nothing is cleaned up.
            if (getMostSevereError() == ErrorLevel.Fatal)
                return false;
            // Since isEnabled returns isEditable, an editable editor saves even with no changes.
            // Only a read-only editor without changes skips saveSettings.
            if (hasMadeChanges() || isEnabled())
            {
                if (!saveSettings())
                    return false;
            }
        }
        // Observers are told before cleanup, because cleanup clears the observer lists.
        notifyEditingComplete(saveSettings);
        cleanup();
        return true;
    }
}
