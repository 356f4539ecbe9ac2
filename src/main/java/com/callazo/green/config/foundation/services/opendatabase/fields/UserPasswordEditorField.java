/*
 * Free-text password field: every character is accepted and validate never reports an error, so
 * any value, including an empty one, passes.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class UserPasswordEditorField extends AbstractTextEditorField {
    public UserPasswordEditorField(boolean isEnabled) {
        super(isEnabled);
    }

    public EditorFieldError validate(String value) {
        //  Password can be anything.
        return null;
    }

    public boolean isValidCharacter(char character) {
        //  Password can be anything.
        return true;
    }
}
