package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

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
        // A minus sign may be typed anywhere. Text such as "1-2" is then rejected by validate.
        return Character.isDigit(c) || c == '-';
    }

    /**
     * @return whether the character may be typed into a positive decimal number
     */
    protected boolean isValidDecimalCharacter(char c)
    {
        return Character.isDigit(c) || c == '.';
    }

    /**
     * @return whether the character may be typed into a decimal number of either sign
     */
    protected boolean isValidPositiveOrNegativeDecimalCharacter(char c)
    {
        return isValidDecimalCharacter(c) || c == '-';
    }

    /**
     * @return the value as a number
     * @throws NumberFormatException when the text is not a whole number
     */
    public int getNumericValue()
    {
        // This throws whenever validate gives an error, so check isValid first. "3000000000"
        // exceeds the int range and throws.
        return Integer.parseInt(getValue().trim());
    }

    public void setValue(int value)
    {
        setValue(Integer.toString(value));
    }

    /**
     * Sets the number the field starts from and adds the field to the editor.
     */
    public void initialize(int value, PropertiesEditor editor)
    {
        initialize(Integer.toString(value), editor);
    }

    public EditorFieldError validate(String value)
    {
        // A null, empty or blank text is an error.
        if (value == null || value.trim().isEmpty())
            return new BasicEditorFieldError("A number is required");
        try
        {
            // Surrounding spaces are ignored, so " 42 " passes. 2147483648 is outside the int
            // range and fails.
            Integer.parseInt(value.trim());
            return null;
        }
        catch (NumberFormatException e)
        {
            return new BasicEditorFieldError("Not a valid number");
        }
    }
}
