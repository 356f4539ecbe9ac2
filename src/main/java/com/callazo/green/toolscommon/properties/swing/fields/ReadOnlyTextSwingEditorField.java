package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;

/**
 * A text field under a header that shows a value without letting it be edited.
 */
public class ReadOnlyTextSwingEditorField<T extends TextEditorField> extends TextSwingEditorField<T>
{
    public ReadOnlyTextSwingEditorField(String fieldName)
    {
        super(fieldName);
        // Editable stays false, so the text field is disabled whatever the field's own enabled
        // state.
        setEditable(false);
    }
}
