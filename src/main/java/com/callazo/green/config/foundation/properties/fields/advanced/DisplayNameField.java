/*
 * Text editor field for a display name, where each typed character and each full value is checked
 * by a display-name validator. The setup matches the description field except that this validator
 * gets true as its second argument.
 */
package com.callazo.green.config.foundation.properties.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

/**
 * The Display Name field
 */
public class DisplayNameField extends AbstractTextEditorField {
    private DisplayNameValidator displayNameValidator;

    @Override
    public String toString() {
        return getFieldName() + ": " + getValue() + dumpErrorForDebugPurposes();
    }

    public DisplayNameField(boolean isEnabled) {
        super(isEnabled, true);
        // Built after super() returns and labelled "Display Name". isValidCharacter and validate
        // both depend on this field being set here.
        displayNameValidator = new DisplayNameValidator(getFieldName(), true);
    }

    public String getFieldName() {
        return "Display Name";
    }

    @Override
    public boolean isValidCharacter(char character) {
        return displayNameValidator.isValidCharacter(character);
    }

    @Override
    public EditorFieldError validate(String value) {
        return displayNameValidator.validate(value);
    }
}
