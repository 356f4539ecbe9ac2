/*
 * A text field for view names that lower-cases every value it stores and accepts only letters,
 * digits, '_', '-', '.' and '/'.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class ViewNameField extends AbstractTextEditorField {
    public ViewNameField(boolean isEnabled) {
        super(isEnabled);
    }

    /**
     * Returns null when every character passes isValidCharacter, otherwise a single message that
     * lists the allowed set.
     */
    public EditorFieldError validate(String value) {
        if (!hasOnlyValidCharacters(value)) {
            return new BasicEditorFieldError("Only letters, digits, underscores, periods, forward slashes, and dashes are valid");
        }
        return null;
    }

    @Override
    protected boolean setValueInternal(String value, boolean userEntered) {
        // view names are always stored in lower case
        if (value != null) {
            // For example, "Main/Home" is stored as "main/home".
            value = value.toLowerCase();
        }

        return super.setValueInternal(value, userEntered);
    }

    @Override
    public boolean isValidCharacter(char ch) {
        // Character.isLetterOrDigit covers Unicode letters and digits, so 'é' or '٣' pass as well
        // as ASCII.
        if (Character.isLetterOrDigit(ch)) {
            return true;
        }

        return ch == '_' ||
               ch == '-' ||
               ch == '.' ||
               ch == '/';
    }
}
