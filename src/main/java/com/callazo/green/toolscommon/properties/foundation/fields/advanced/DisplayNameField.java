/*
 * Text editor field for a display name: both per-character filtering and whole-value validation go
 * to one DisplayNameValidator built from the field's label, which defaults to "Display Name".
 */
package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

/**
 * A required display name field, checked with the display name rules.
 */
public class DisplayNameField extends AbstractTextEditorField
{
    private final String fieldName;
    private final DisplayNameValidator displayNameValidator;

    public DisplayNameField(boolean isEnabled)
    {
        this("Display Name", isEnabled);
    }

    public DisplayNameField(String fieldName, boolean isEnabled)
    {
        super(isEnabled, true);
        this.fieldName = fieldName;
        // The validator gets the same label that getFieldName returns.
        displayNameValidator = new DisplayNameValidator(fieldName, true);
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public boolean isValidCharacter(char character)
    {
        return displayNameValidator.isValidCharacter(character);
    }

    public EditorFieldError validate(String value)
    {
        return displayNameValidator.validate(value);
    }

    public String toString()
    {
        // With the default label and value "Room 1", this gives "Display Name: Room 1" followed by
        // whatever dumpErrorForDebugPurposes returns.
        return getFieldName() + ": " + getValue() + dumpErrorForDebugPurposes();
    }
}
