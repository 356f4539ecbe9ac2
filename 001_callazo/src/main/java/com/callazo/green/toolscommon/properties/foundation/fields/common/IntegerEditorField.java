package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * A named whole number field limited to a range, both ends included.
 */
public class IntegerEditorField extends AbstractNumberEditorField
{
    private final String fieldName;
    protected final int minimum;
    protected final int maximum;

    public IntegerEditorField(boolean isEnabled, String fieldName, int minimum, int maximum)
    {
        super(isEnabled);
        this.fieldName = fieldName;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public EditorFieldError validate(String value)
    {
        EditorFieldError error = super.validate(value);
        if (error != null)
            return error;
        int number = Integer.parseInt(value.trim());
        if (number < minimum || number > maximum)
            return new BasicEditorFieldError("Must be a number between " + minimum + " and " + maximum);
        return null;
    }
}
