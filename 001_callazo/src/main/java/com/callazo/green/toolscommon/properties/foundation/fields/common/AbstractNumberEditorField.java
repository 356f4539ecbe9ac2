package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * A text field holding a whole number: only digits and a leading minus sign may be typed, and a
 * text that is not a number is a fatal error.
 */
public abstract class AbstractNumberEditorField extends AbstractTextEditorField implements NumberEditorField
{
    protected AbstractNumberEditorField(boolean isEnabled)
    {
        super(isEnabled, true);
    }

    public boolean isValidCharacter(char c)
    {
        return Character.isDigit(c) || c == '-';
    }

    /**
     * @return the value as a number
     * @throws NumberFormatException when the text is not a whole number
     */
    public int getNumericValue()
    {
        return Integer.parseInt(getValue().trim());
    }

    public void setValue(int value)
    {
        setValue(Integer.toString(value));
    }

    public EditorFieldError validate(String value)
    {
        if (value == null || value.trim().isEmpty())
            return new BasicEditorFieldError("A number is required");
        try
        {
            Integer.parseInt(value.trim());
            return null;
        }
        catch (NumberFormatException e)
        {
            return new BasicEditorFieldError("Not a valid number");
        }
    }
}
