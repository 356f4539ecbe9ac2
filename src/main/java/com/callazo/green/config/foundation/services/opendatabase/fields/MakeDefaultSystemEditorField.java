/*
 * Checkbox showing whether the system chosen in the selected-system field is the default system
 * stored in CoreSettingsManager. When it is, the box is checked and disabled; otherwise it is
 * unchecked and enabled so the user can tick it. initialize must run before use, as it wires up
 * the selected-system field and re-evaluates the box on each change to it.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.core.main.CoreSettingsManager;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class MakeDefaultSystemEditorField extends BasicBooleanEditorField {
    private boolean isMakeDefaultSystemOptionAvailable;

    private SelectedSystemEditorField selectedSystemEditorField;

    public MakeDefaultSystemEditorField(boolean isEnabled) {
        super(isEnabled);
    }

    public void initialize(SelectedSystemEditorField selectedSystemEditorField, PropertiesEditor propertiesEditor) {
        this.selectedSystemEditorField = selectedSystemEditorField;
        super.initialize(false, propertiesEditor);

        updateDefaultSystemOption();

        selectedSystemEditorField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            public void valueChanged() {
                updateDefaultSystemOption();
            }
        });
    }

    private void updateDefaultSystemOption() {
        boolean newIsDefault = isCurrentSystemDefaultSystem();
        boolean newIsAvailable = !newIsDefault;

        // Changes value and enabled state only when either differs from what is shown, so repeated
        // notifications for the same system do nothing.
        if ((newIsAvailable != isMakeDefaultSystemOptionAvailable) || (newIsDefault != getValue())) {
            this.isMakeDefaultSystemOptionAvailable = newIsAvailable;

            setValue(newIsDefault);
            setEnabled(isMakeDefaultSystemOptionAvailable);
        }
    }

    private boolean isCurrentSystemDefaultSystem() {
        String currentSystem = getCurrentDefaultSystem();
        // An unspecified stored default counts as already being the default, which leaves the box
        // checked and disabled for any choice.
        if (currentSystem.equals("<unspecified>"))
            return true;

        String currentChoice = selectedSystemEditorField.getValue();
        if (currentChoice == null)
            return false;

        return currentSystem.equals(currentChoice);
    }

    public static String getCurrentDefaultSystem() {
        return CoreSettingsManager.getSelectedSystem();
    }
}
