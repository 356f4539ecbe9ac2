/*
 * Text editor field for a description, where every typed character and every full value goes to a
 * display-name validator. The validator is built in the constructor with this field's name and
 * false as its second argument.
 */
package com.callazo.green.config.foundation.properties.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

/**
 * A Description field
 */
public class DescriptionField extends AbstractTextEditorField {
    private DisplayNameValidator descriptionFieldValidator;

    @Override
    public String toString() {
        return getFieldName() + ": " + getValue() + dumpErrorForDebugPurposes();
    }

    public DescriptionField(boolean isEnabled) {
        super(isEnabled, true);
        // Built after super() returns, using getFieldName() so the validator is labelled
        // "Description". isValidCharacter and validate both dereference this field, so it must be
        // set here.
        descriptionFieldValidator = new DisplayNameValidator(getFieldName(), false);
    }

    public String getFieldName() {
        return "Description";
    }

    @Override
    public boolean isValidCharacter(char character) {
        return descriptionFieldValidator.isValidCharacter(character);
    }

    @Override
    public EditorFieldError validate(String value) {
        return descriptionFieldValidator.validate(value);
    }
}
