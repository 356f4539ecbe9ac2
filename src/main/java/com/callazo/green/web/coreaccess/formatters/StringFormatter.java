/*
 * Validates free-text input against a maximum length and an optional regular expression, and
 * substitutes the configured null text on output. A null display string passes through as null
 * without either check.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFormatter extends FormatterBase
{
    private int maxLength = Integer.MAX_VALUE;
    private Pattern regExp = null;

    public void setMaxLength(int maxLen)
    {
        maxLength = maxLen;
    }

    public void setRegExpression(String regExpStr)
    {
        if (regExpStr == null)
            regExp = null;
        else
            regExp = Pattern.compile(regExpStr);
    }

    /**
     * The length limit is checked after the width handling is removed. The pattern must match the
     * entire string, not just part of it, because matches() is used.
     */
    public String fromDisplayString(String display) throws CJDataValueException
    {
        display = removeForcedWidth(display, true);
        if (display != null && display.length() > maxLength)
            throw new CJDataValueException("String of length " + display.length() + " exceeds maximum limit of " + maxLength);
        if (regExp != null && display != null)
        {
            Matcher matcher = regExp.matcher(display);
            if (!matcher.matches())
            {
                throw new CJDataValueException("Invalid string \"" + display + "\" does not match regular expression \"" + regExp.pattern() + "\"");
            }
            return display;
        }
        return display;
    }

    /**
     * The null-display text replaces a null value before the width handling applies, so both real
     * and null values get the same width treatment.
     */
    public String toDisplayString(String value)
    {
        if (value == null)
            value = getDisplayIfValueNull();
        return forceStringWidth(value, false);
    }
}
