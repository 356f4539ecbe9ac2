/*
 * Edits the database server name, mirroring another server field until the user sets a value. It
 * requires a non-empty value only while server connection validation is needed. synchronizeWith
 * registers this field as an observer of the source, valueChanged copies the source value in, and
 * a successful setValue removes the observer. The NeedsDatabaseServerInformation interface at the
 * end is the shared switch: validate asks it whether to check, and initialize subscribes to its
 * changes in order to revalidate.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class DatabaseServerEditorField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver
{
    private DatabaseServerEditorField synchronizedDatabaseServerEditorField;
    private NeedsDatabaseServerInformation needsDatabaseServerInformation;

    public DatabaseServerEditorField(boolean isEnabled)
    {
        super(isEnabled, true);
    }

    public String toString()
    {
        return "Database Server: " + getValue();
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor, NeedsDatabaseServerInformation needsDatabaseServerInformation)
    {
        // Assigned first because validate dereferences it.
        this.needsDatabaseServerInformation = needsDatabaseServerInformation;
        super.initialize(originalValue, propertiesEditor);
        // When the need for connection validation changes, revalidating makes a "This is
        // required." error appear or clear without an edit.
        needsDatabaseServerInformation.addNeedsDatabaseServerConnectionValidationChangeListener(new EditorField.EditorFieldValueChangeObserver()
        {
            public void valueChanged()
            {
                revalidate();
            }
        });
    }

    public void synchronizeWith(DatabaseServerEditorField synchronizedDatabaseServerEditorField)
    {
        this.synchronizedDatabaseServerEditorField = synchronizedDatabaseServerEditorField;
        this.synchronizedDatabaseServerEditorField.addEditorFieldValueChangeObserver(this);
    }

    public void stopSynchronization()
    {
        // Does nothing when no link exists, so it can be called repeatedly.
        if (synchronizedDatabaseServerEditorField != null)
        {
            synchronizedDatabaseServerEditorField.removeEditorFieldValueChangeObserver(this);
            synchronizedDatabaseServerEditorField = null;
        }
    }

    public boolean setValue(String newValue)
    {
        boolean result = super.setValue(newValue);
        if (result)
        {
            stopSynchronization();
        }
        return result;
    }

    public void valueChanged()
    {
        String newValue = synchronizedDatabaseServerEditorField.getValue();
        setValueInternal(newValue, false);
    }

    public EditorFieldError validate(String value)
    {
        if (!needsDatabaseServerInformation.needsDatabaseServerConnectionValidation())
        {
            // No server connection validation is needed, so nothing is checked.
            return null;
        }

        // isEmpty does not trim, so a value made only of spaces passes this check.
        if (value.isEmpty())
        {
            return new BasicEditorFieldError("This is required.");
        }
        return null;
    }

    public boolean isValidCharacter(char character)
    {
        return true;
    }

    /**
     * Supplied by the code that sets up the fields; both the server and port fields read this flag
     * and register listeners for its changes.
     */
    public static interface NeedsDatabaseServerInformation
    {
        boolean needsDatabaseServerConnectionValidation();
        void addNeedsDatabaseServerConnectionValidationChangeListener(EditorField.EditorFieldValueChangeObserver editorFieldValueChangeObserver);
    }
}
