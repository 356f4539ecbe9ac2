/*
 * Operator-name field that drops its operator list when the selected system changes. currentSystem
 * holds the system the list was loaded for, set in the constructor and on each setOperators call.
 * valueChanged resets the choices only when the selected system differs from it, and cleanup
 * unregisters from the selected-system field.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;
import com.callazo.green.core.data.Operator;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.List;

public class UserNameEditorField extends BasicUserNameEditorField implements EditorField.EditorFieldValueChangeObserver {
    private OpenDatabaseEditor editor;
    private String currentSystem;

    public UserNameEditorField(boolean enabled, OpenDatabaseEditor editor) {
        super(enabled);

        this.editor = editor;

        currentSystem = editor.getSelectedSystemsEditorField().getValue();
        editor.getSelectedSystemsEditorField().addEditorFieldValueChangeObserver(this);
    }

    public void cleanup() {
        super.cleanup();

        editor.getSelectedSystemsEditorField().removeEditorFieldValueChangeObserver(this);
    }

    /**
     * Both null, or equal names, mean the list still matches the system, so nothing is reset.
     */
    public void valueChanged() {
        if (currentSystem == null) {
            if (editor.getSelectedSystemsEditorField().getValue() == null)
                return;
        } else if (currentSystem.equals(editor.getSelectedSystemsEditorField().getValue()))
            return;

        resetAvailableChoices();
    }

    public void setOperators(List<Operator> operators) {
        currentSystem = editor.getSelectedSystemsEditorField().getValue();
        super.setOperators(operators);
    }
}
