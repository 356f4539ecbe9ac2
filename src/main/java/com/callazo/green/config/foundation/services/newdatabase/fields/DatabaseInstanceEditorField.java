/*
 * Text field for one database type's instance name. It can follow another instance field's value,
 * and it requires a value only when the supplied callback says the server connection needs
 * validating. Following lasts until a setValue call changes this field's value, which detaches it
 * from its source.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class DatabaseInstanceEditorField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver {

    private DatabaseInstanceEditorField synchronizedDatabaseInstanceEditorField;
    private DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation;

    public DatabaseInstanceEditorField(boolean isEnabled) {
        super(isEnabled, true);
    }

    @Override
    public String toString() {
        return "Database Instance: " + getValue();
    }

    /**
     * The callback is stored first because validate() reads it without a null check. A listener is
     * then registered so that any change in whether validation is needed triggers revalidate().
     */
    public void initialize(String originalValue, PropertiesEditor propertiesEditor, DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation) {
        this.needsDatabaseServerInformation = needsDatabaseServerInformation;
        super.initialize(originalValue, propertiesEditor);
        needsDatabaseServerInformation.addNeedsDatabaseServerConnectionValidationChangeListener(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                revalidate();
            }
        });
    }

    /**
     * Registers this field as an observer of the source, so each change to the source's value
     * arrives through valueChanged().
     */
    public void synchronizeWith(DatabaseInstanceEditorField synchronizedDatabaseInstanceEditorField) {
        this.synchronizedDatabaseInstanceEditorField = synchronizedDatabaseInstanceEditorField;
        this.synchronizedDatabaseInstanceEditorField.addEditorFieldValueChangeObserver(this);
    }

    public void stopSynchronization() {
        if (synchronizedDatabaseInstanceEditorField != null) {
            synchronizedDatabaseInstanceEditorField.removeEditorFieldValueChangeObserver(this);
            synchronizedDatabaseInstanceEditorField = null;
        }
    }

    /**
     * Only a change made through this public setter stops synchronization. Values copied from the
     * source go through setValueInternal and keep the link, and when super.setValue reports no
     * change the link is also kept.
     */
    @Override
    public boolean setValue(String value) {
        boolean didChange = super.setValue(value);
        if (didChange) {
            stopSynchronization();
        }
        return didChange;
    }

    @Override
    public void valueChanged() {
        String newValue = synchronizedDatabaseInstanceEditorField.getValue();
        setValueInternal(newValue, false);
    }

    /**
     * When validation is needed, an empty string yields an error carrying only a message, while
     * any non-empty text, even whitespace, passes. When it is not needed, every value is valid;
     * for example, an empty instance is accepted.
     */
    @Override
    public EditorFieldError validate(String value) {
        if (!needsDatabaseServerInformation.needsDatabaseServerConnectionValidation()) {
            return null;
        }

        if (value.isEmpty()) {
            return new BasicEditorFieldError("This is required.");
        }

        return null;
    }

    @Override
    public boolean isValidCharacter(char c) {
        return true;
    }
}
