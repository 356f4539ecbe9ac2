/*
 * Edits a database port number that can mirror another port field, and checks it only when a
 * database server connection must be validated. A caller links it to a source field with
 * synchronizeWith, and each change in the source is copied in through valueChanged. The link lasts
 * until a successful setValue on this field ends it. The NeedsDatabaseServerInformation object
 * given to initialize decides whether validate checks anything. Its change listener calls
 * revalidate, so the error state follows that decision.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class DatabasePortEditorField extends AbstractNumberEditorField implements EditorField.EditorFieldValueChangeObserver
{
    /**
     * Inclusive bounds used by validate and shown in its error message.
     */
    public static final int PORT_MINIMUM = 1;
    public static final int PORT_MAXIMUM = 65535;

    /**
     * The field this one copies from; null when no link is active.
     */
    private DatabasePortEditorField synchronizedDatabasePortEditorField;
    private DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation;

    public DatabasePortEditorField(boolean enabled)
    {
        super(enabled);
    }

    public String toString()
    {
        return "Database Port: " + getValue();
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor, DatabaseServerEditorField.NeedsDatabaseServerInformation needsDatabaseServerInformation)
    {
        // validate dereferences this object, so it is assigned before any other step of
        // initialization.
        this.needsDatabaseServerInformation = needsDatabaseServerInformation;
        super.initialize(originalValue, propertiesEditor);
        needsDatabaseServerInformation.addNeedsDatabaseServerConnectionValidationChangeListener(new EditorField.EditorFieldValueChangeObserver()
        {
            public void valueChanged()
            {
                revalidate();
            }
        });
    }

    public void synchronizeWith(DatabasePortEditorField synchronizedDatabasePortEditorField)
    {
        this.synchronizedDatabasePortEditorField = synchronizedDatabasePortEditorField;
        this.synchronizedDatabasePortEditorField.addEditorFieldValueChangeObserver(this);
    }

    public void stopSynchronization()
    {
        if (synchronizedDatabasePortEditorField != null)
        {
            synchronizedDatabasePortEditorField.removeEditorFieldValueChangeObserver(this);
            synchronizedDatabasePortEditorField = null;
        }
    }

    public boolean setValue(String newValue)
    {
        boolean result = super.setValue(newValue);
        // Only a change accepted through setValue ends mirroring, so a value the user sets is not
        // overwritten later by the source field.
        if (result)
        {
            stopSynchronization();
        }
        return result;
    }

    public void valueChanged()
    {
        String newValue = synchronizedDatabasePortEditorField.getValue();
        // Passing false marks the change as not made through setValue, and calling
        // setValueInternal directly skips this class's setValue, so the copy keeps the link alive.
        setValueInternal(newValue, false);
    }

    public EditorFieldError validate(String value)
    {
        if (!needsDatabaseServerInformation.needsDatabaseServerConnectionValidation())
        {
            // No server connection validation is needed, so nothing is checked.
            return null;
        }

        // Blank values pass; any other text must parse as a whole int, so " 80" with spaces, "abc"
        // or "70000" all get the range error.
        if (value.trim().equals(""))
        {
            // Allow blank values to be used during database validation.
            return null;
        }

        try
        {
            int number = Integer.parseInt(value);
            if (number >= PORT_MINIMUM && number <= PORT_MAXIMUM)
            {
                // Valid range.
                return null;
            }
        }
        catch (NumberFormatException nfe)
        {
            // Fall through to invalid condition.
        }
        return new BasicEditorFieldError("Must be between " + PORT_MINIMUM + " and " + PORT_MAXIMUM);
    }
}
