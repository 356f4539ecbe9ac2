/*
 * Limits a string's length in bytes rather than characters, where a limit of -1 means no limit. It
 * can report a breach as a warning instead of an error. Typing is not filtered.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class CharacterStringRule implements DisplayedFieldRule
{
    /**
     * The value -1 disables the length check; equality needs both this and isWarning to match.
     */
    private int maximumLength;
    private boolean isWarning;

    public CharacterStringRule(int maximumLength, boolean isWarning)
    {
        this.maximumLength = maximumLength;
        this.isWarning = isWarning;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        if (!(otherRule instanceof CharacterStringRule))
            return false;

        CharacterStringRule otherStringRule = (CharacterStringRule)otherRule;
        return otherStringRule.maximumLength == maximumLength && otherStringRule.isWarning == isWarning;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        if (maximumLength != -1)
        {
            // getBytes uses the platform default charset. For example, with a limit of 4 under
            // UTF-8, "café" is 5 bytes and fails even though it has 4 characters. A null value
            // passes.
            if (value != null && value.getBytes().length > maximumLength)
                return new TooLongDisplayedFieldError(value.getBytes().length);
        }

        return null;
    }

    @Override
    public char validateCharacter(char character)
    {
        return character;
    }

    /**
     * Reports the byte length measured in validate, together with the outer rule's limit and
     * warning flag.
     */
    private class TooLongDisplayedFieldError implements DisplayedFieldError
    {
        int length;
        private TooLongDisplayedFieldError(int length)
        {
            this.length = length;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return "Value too long. Maximum: " + maximumLength + " bytes (not characters) Current length: " + length;
        }

        @Override
        public boolean isWarning()
        {
            return isWarning;
        }
    }


    @Override
    public String toString()
    {
        return "Maximum Length: " + maximumLength + " bytes   isWarning: " + isWarning;
    }
}
