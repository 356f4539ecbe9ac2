/*
 * Checkbox that is enabled only when the system chosen in the selected-system field needs
 * connection strings, as decided by OpenDatabaseEditor; otherwise it is disabled and forced to
 * false. It follows that field as a change observer from initializationComplete until cleanup.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class ChangeConnectionSettingsEditorField extends BasicBooleanEditorField implements EditorField.EditorFieldValueChangeObserver {
    private SelectedSystemEditorField selectedSystemEditorField;

    public ChangeConnectionSettingsEditorField(SelectedSystemEditorField selectedSystemEditorField, boolean isEnabled) {
        super(isEnabled);
        this.selectedSystemEditorField = selectedSystemEditorField;
    }

    /**
     * Registers for changes and then syncs once at once, so the enabled state is right before the
     * user changes anything.
     */
    protected void initializationComplete() {
        selectedSystemEditorField.addEditorFieldValueChangeObserver(this);
        valueChanged();
    }

    public void valueChanged() {
        String systemName = selectedSystemEditorField.getValue();
        boolean requiresConnectionString = OpenDatabaseEditor.requiresConnectionStrings(systemName);

        setEnabled(requiresConnectionString);
        if (!requiresConnectionString)
            setValue(false);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        selectedSystemEditorField.removeEditorFieldValueChangeObserver(this);
    }
}
