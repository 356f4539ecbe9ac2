/*
 * Accepts values that Float.parseFloat can read, while the keystroke filter allows only digits,
 * the decimal point, backspace and delete.
 */
package com.callazo.salamander.common.validation;

import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Color;

public class NumberValidationRule implements ValidationRule
{
    public boolean isValid(String value)
    {
        if ("".equals(value))
            return false;
        try
        {
            // Also accepts forms the keystroke filter blocks, such as "-1" or "1e3"; a null value
            // throws NullPointerException, which is not caught.
            Float.parseFloat(value);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    public boolean isValid(char c)
    {
        return (c == '.'|| Character.isDigit(c) || c == '\b' || c == 127);
    }

    public String getValidationRuleText(SalamanderResources languageInfo)
    {
        return languageInfo.getText("number-validation-text");
    }

    public String getName()
    {
        return "number";
    }

    public boolean isWarning()
    {
        return false;
    }

    public Color getValidationFailColor()
    {
        return new Color(245, 80, 80);
    }
}
