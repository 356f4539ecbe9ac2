package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * A text field that only shows a value; it cannot be edited and has no error.
 */
public class ReadOnlyTextEditorField extends AbstractTextEditorField
{
    private final String fieldName;

    public ReadOnlyTextEditorField()
    {
        // With no name given, the field name is empty.
        this("");
    }

    public ReadOnlyTextEditorField(String fieldName)
    {
        super(false, true);
        this.fieldName = fieldName;
    }

    protected String getFieldName()
    {
        return fieldName;
    }
}
