package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A text editor field whose characters are hidden as they are typed.
 */
public class PasswordTextSwingEditorField<T extends TextEditorField> extends TextSwingEditorField<T>
{
    public PasswordTextSwingEditorField(String fieldName)
    {
        super(fieldName);
    }

    /**
     * @param isEditable whether the user may type into the field
     */
    public PasswordTextSwingEditorField(String fieldName, boolean isEditable)
    {
        // Editability is applied after the superclass constructor has built the text field.
        super(fieldName);
        setEditable(isEditable);
    }

    /**
     * Called from the superclass constructor, before this subclass's fields are set.
     */
    protected JTextField createTextField()
    {
        return new JPasswordField();
    }
}
