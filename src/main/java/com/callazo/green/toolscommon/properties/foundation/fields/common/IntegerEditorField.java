/*
 * Checks text typed into a named whole-number field and reports the first problem found as an
 * error with a code, or null when the text is acceptable. The name and both bounds are fixed at
 * construction.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;

/**
 * A named whole number field limited to a range, both ends included.
 */
public class IntegerEditorField extends AbstractNumberEditorField
{
    /**
     * Why a whole number field's value was refused.
     */
    public enum IntegerErrorCode implements ErrorCode
    {
        Blank,
        NotANumber,
        OutOfRangeTooLow,
        OutOfRangeTooHigh
    }

    protected final String name;
    protected final int minimum;
    protected final int maximum;

    public IntegerEditorField(boolean isEnabled, String fieldName, int minimum, int maximum)
    {
        super(isEnabled);
        this.name = fieldName;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String getFieldName()
    {
        return name;
    }

    /**
     * The checks run in the order blank, parse, too low, too high, so only one error comes back.
     * For example, with minimum 1 and maximum 10, "  " gives Blank, "abc" gives NotANumber, "0"
     * gives OutOfRangeTooLow, " 11 " trims to 11 and gives OutOfRangeTooHigh, and "7" gives null.
     */
    public EditorFieldError validate(String value)
    {
        if (value == null || value.trim().isEmpty())
            return new BasicEditorFieldError("The " + name + " is a required field.", IntegerErrorCode.Blank);
        int number;
        try
        {
            // Text beyond the int range also fails to parse, so it is reported as NotANumber
            // rather than as out of range.
            number = Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return new BasicEditorFieldError("Not an integer.", IntegerErrorCode.NotANumber);
        }
        if (number < minimum)
            return new BasicEditorFieldError("Must be a number between " + minimum + " and " + maximum, IntegerErrorCode.OutOfRangeTooLow);
        if (number > maximum)
            return new BasicEditorFieldError("Must be a number between " + minimum + " and " + maximum, IntegerErrorCode.OutOfRangeTooHigh);
        return null;
    }
}
