/*
 * Validates reference names of one to thirty letters, digits, underscores or hyphens, both as
 * whole values and keystroke by keystroke. A failed check records which message key applies, so
 * getValidationRuleText describes the most recent failure; the key is not cleared on success.
 */
package com.callazo.salamander.common.validation;

import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Color;

public class AppendReferenceBaseValidationRule implements ValidationRule
{
    protected String toolTipResource = "";
    protected boolean illegalLength = false;    // protected so subclasses can tell a length failure from a character failure
    /**
     * Only passed as the argument to the message text; the length check itself uses the literal
     * 30.
     */
    protected int max_length = 30;

    public boolean isValid(String value)
    {
        // A null value throws from length(); an empty string fails here with the length message.
        if (value.length() < 1 || value.length() > 30)
        {
            toolTipResource = "reference-length-validation-text";
            illegalLength = true;
            return false;
        }
        else
        {
            illegalLength = false;
            // Valid characters include alphanumerics, underscore and hyphen.
            for (int i = 0; i < value.length(); i++)
            {
                if (!Character.isLetter(value.charAt(i)) && !Character.isDigit(value.charAt(i)) &&
                    value.charAt(i) != '_' && value.charAt(i) != '-')
                {
                    toolTipResource = "append-referencebase-validation-text";
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Backspace and delete (127) are also accepted so editing keys pass the keystroke filter.
     */
    public boolean isValid(char c)
    {
        if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_' && c != '-' && c != '\b' && c != 127)
        {
            toolTipResource = "append-referencebase-validation-text";
            return false;
        }
        else
        {
            return true;
        }
    }

    public String getValidationRuleText(SalamanderResources languageInfo)
    {
        return languageInfo.getText(toolTipResource, new Object[]{max_length});
    }

    public String getName()
    {
        return "append_reference_name";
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
