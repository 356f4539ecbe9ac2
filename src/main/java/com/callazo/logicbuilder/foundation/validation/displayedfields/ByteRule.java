/*
 * Validates an integer field within adjustable bounds, 0 to 255 by default, which can be changed
 * through setMinimum and setMaximum. validate rejects blank input, then any character that
 * validateCharacter would filter, then text that does not parse, then out-of-range values, and
 * returns the first error it finds. What validateCharacter allows depends on the current minimum.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

import java.text.MessageFormat;

public class ByteRule implements DisplayedFieldRule
{
    /**
     * Two ByteRules are equal only when both bounds match.
     */
    private int minimum = 0;
    private int maximum = 255;

    public void setMinimum(int minimum)
    {
        this.minimum = minimum;
    }

    public void setMaximum(int maximum)
    {
        this.maximum = maximum;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        if( !(otherRule instanceof ByteRule))
            return false;

        ByteRule otherByteRule = (ByteRule)otherRule;
        return otherByteRule.minimum == minimum && otherByteRule.maximum == maximum;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        // Trimming is used only for this blank check. "  " gives CannotBeEmptyError, but " 5"
        // later fails the character scan, because a space is filtered.
        if(value.trim().equals(""))
            return new CannotBeEmptyError();

        DisplayedFieldError error = null;
        int index = 0;
        // Stops at the first character whose filtered result differs from itself.
        while(index < value.length() && error == null)
        {
            char c = value.charAt(index);
            if(validateCharacter(c) != c)
                error = new ByteError(value);

            index++;
        }

        if(error != null)
            return error;

        int numericValue = 0;
        try
        {
            // Catches text that passes the character scan but is not an int, such as "5-3", "-",
            // or digit strings beyond the int range.
            numericValue = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return new ByteError(value);
        }

        // For example, with the default bounds "256" gives OutOfRangeError(0, 255, "256"), while
        // "255" and "0" pass.
        if(numericValue < minimum || numericValue > maximum)
            return new OutOfRangeError(minimum, maximum, value);

        return null;
    }

    @Override
    public char validateCharacter(char character)
    {
        // When minimum is 0 or more, '-' is filtered, so "-1" fails the character scan as a
        // ByteError, not as out of range.
        if(minimum >= 0)
        {
            if(Character.isDigit(character))
                return character;
            else
                return IGNORED_CHARACTER;
        }
        else //minimum < 0
        {
            if ("-".indexOf(character) != -1 || Character.isDigit(character))
                return character;
            else
                return IGNORED_CHARACTER;
        }
    }

    public class ByteError implements DisplayedFieldError
    {
        private String value;

        public ByteError(String value)
        {
            this.value = value;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            String pattern = languageInfo.getText("0_is_not_a_valid_integer");
            return MessageFormat.format(pattern, value);
        }
    }
}
