/*
 * Edits a lowercase system directory name that follows the system name field until the user types
 * a value. initialize subscribes this field to the name field. Each name change runs valueChanged,
 * which derives a directory name with getSystemDirBasedOnName and stores it without going through
 * setValue. A successful setValue unsubscribes and ends the link. validate applies the
 * reference-name content rules first and then asks CoreDatabaseServer whether the directory is
 * acceptable.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class SystemDirectoryEditorField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver
{
    private SystemNameEditorField systemNameEditorField;
    /**
     * True once initialize has subscribed to the name field; setValue checks it before
     * unsubscribing.
     */
    private boolean isSystemNameObserver = false;
    ReferenceNameValidator referenceNameValidator = new ReferenceNameValidator("System Directory Name", false);

    public SystemDirectoryEditorField(boolean isEnabled, SystemNameEditorField systemNameEditorField)
    {
        super(isEnabled, true);
        this.systemNameEditorField = systemNameEditorField;
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor)
    {
        super.initialize(originalValue, propertiesEditor);
        // Subscribing after the superclass initialization means only later name changes are
        // copied, so the original value stays until the name is edited.
        systemNameEditorField.addEditorFieldValueChangeObserver(this);
        isSystemNameObserver = true;
    }

    public boolean setValue(String newValue)
    {
        boolean result = super.setValue(newValue);
        if (result && isSystemNameObserver)
        {
            systemNameEditorField.removeEditorFieldValueChangeObserver(this);
        }
        return result;
    }

    protected boolean setValueInternal(String newValue, boolean wasChangedViaSetValue)
    {
        // Every value that passes through here is lowercased, whether typed or derived, and
        // newValue must be non-null.
        return super.setValueInternal(newValue.toLowerCase(), wasChangedViaSetValue);
    }

    public EditorFieldError validate(String value)
    {
        // Content rules are checked first and return at the first failure, so the database server
        // check runs only on names that meet them.
        EditorFieldError editorFieldError = referenceNameValidator.validateReferenceNameContent(value);
        if (editorFieldError != null) return editorFieldError;

        try
        {
            CoreDatabaseServer.validateSystemDirectory(value);
        }
        catch (CoreDatabaseException exception)
        {
            return new BasicEditorFieldError(exception.getMessage(), ErrorLevel.Fatal);
        }

        return null;
    }

    public boolean isValidCharacter(char character)
    {
        return referenceNameValidator.isValidCharacter(character);
    }

    public void valueChanged()
    {
        String newSystemDirectoryName = getSystemDirBasedOnName(systemNameEditorField.getValue());
        // Passing false keeps this copy from counting as a setValue change, so the link to the
        // name field stays in place.
        setValueInternal(newSystemDirectoryName, false);
    }

    private String getSystemDirBasedOnName(String name)
    {
        StringBuffer referenceNameBuffer = new StringBuffer(name.length());

        final int maximumLength = 80;

        for (int i=0; i<name.length(); i++)
        {
            // Convert allowable characters to the 'referenceNameBuffer', ignoring all the others.
            char currentCharacter = name.charAt(i);
            // The check uses the buffer length, so digits are dropped until something is appended.
            // In "42 Main" both digits are dropped and the space becomes '_', so the name starts
            // with '_'.
            if (referenceNameBuffer.length() == 0 && Character.isDigit(currentCharacter))
            {
                // First character cannot be a digit.
            }
            else
            {
                // Whitespace is tested before the legality check, so a space or tab always turns
                // into '_'.
                if (Character.isWhitespace(currentCharacter))
                {
                    // Convert whitespace characters to underscores.
                    referenceNameBuffer.append('_');
                }
                else if (CJIO.doOnlyLegalCharactersExistInString(String.valueOf(currentCharacter), "-_", true, true, true))
                {
                    // Accept legal characters, including '-' and '_'.
                    referenceNameBuffer.append(currentCharacter);
                }
                // Ignore the character otherwise. No error or warning.
            }

            // At most one character is added per pass, so the length reaches exactly 80 and the
            // loop stops there, ignoring the rest of the input.
            if (referenceNameBuffer.length() == maximumLength)
            {
                // Cut the system directory name off at 80 characters, max.
                break;
            }
        }
        // Lowercasing here matches what setValueInternal applies anyway.
        return referenceNameBuffer.toString().toLowerCase();
    }
}
