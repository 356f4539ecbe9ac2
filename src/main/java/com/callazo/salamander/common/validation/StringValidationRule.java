/*
 * Treats any non-null, non-empty value as valid and accepts every typed character.
 */
package com.callazo.salamander.common.validation;

import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Color;

public class StringValidationRule implements ValidationRule
{
    public boolean isValid(String value)
    {
        // Whitespace counts, so " " is valid; null returns false instead of throwing.
        return value != null && value.length() > 0;
    }

    public boolean isValid(char c)
    {
        return true;
    }

    /**
     * The message key is fixed, since there is only one way to fail.
     */
    public String getValidationRuleText(SalamanderResources languageInfo)
    {
        return languageInfo.getText("empty-validation-text");
    }

    public String getName()
    {
        return "string";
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
