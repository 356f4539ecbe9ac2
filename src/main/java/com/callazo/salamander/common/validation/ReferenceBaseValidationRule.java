/*
 * Adds to the inherited rule that a reference name must not start with a digit.
 */
package com.callazo.salamander.common.validation;

import java.awt.Color;

public class ReferenceBaseValidationRule extends AppendReferenceBaseValidationRule
{
    public boolean isValid(String value)
    {
        // Short-circuiting keeps charAt(0) from running on an empty value; "1abc" fails here and
        // switches the message key.
        boolean isValid = super.isValid(value) && !Character.isDigit(value.charAt(0));
        if(!isValid && !illegalLength)
        {
            toolTipResource = "referencebase-validation-text";
        }
        return isValid;
    }

    public String getName()
    {
        return "reference_name";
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
