/*
 * A text editor field labelled "View Action" that allows every character. Its validation never
 * reports an error for any input.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class ViewActionField extends AbstractTextEditorField {

    public ViewActionField() {
        super(false);
    }

    public String getFieldName() {
        return "View Action";
    }

    @Override
    public EditorFieldError validate(String input) {
        return null;
    }

    @Override
    public boolean isValidCharacter(char c) {
        return true;
    }
}
