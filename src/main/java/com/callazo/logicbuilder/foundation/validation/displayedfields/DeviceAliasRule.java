/*
 * Validates a device alias: it must not be blank, may contain only letters, digits, '_' and '-',
 * and may be at most 12 characters long. The static helpers are shared with
 * DeviceAliasReferenceRule, which adds an exemption for empty values. Messages are fixed English
 * text, not LanguageInfo lookups.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class DeviceAliasRule implements DisplayedFieldRule
{
    private static final int MAX_LENGTH = 12;

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        return validateStatic(value, this);
    }

    /**
     * Checks run in this order: blank, then characters, then length. A character error takes
     * precedence, so "my alias is long" reports only the invalid spaces.
     */
    static DisplayedFieldError validateStatic(String value, DisplayedFieldRule rule)
    {
        if(value == null || value.equals(""))
            return new Error("Cannot be blank");

        DisplayedFieldError error = validateCharacters(value, rule);

        if(error == null && value.length() > MAX_LENGTH)
            error = new Error("This can be a maximum of " + MAX_LENGTH + " characters in length");

        return error;
    }

    /**
     * A character counts as invalid when the given rule's validateCharacter returns something
     * other than that character.
     */
    static DisplayedFieldError validateCharacters(String value, DisplayedFieldRule rule)
    {
        DisplayedFieldError error = null;
        int index = 0;
        while(index < value.length() && error == null)
        {
            char c = value.charAt(index);
            if(rule.validateCharacter(c) != c)
                error = new Error("Invalid characters. Only letters, numbers, dashes and underscores are allowed here.");

            index++;
        }

        return error;
    }

    private static class Error implements DisplayedFieldError
    {
        String message;

        private Error(String message)
        {
            this.message = message;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return message;
        }
    }


    @Override
    public char validateCharacter(char character)
    {
        return validateCharacterStatic(character);
    }


    static char validateCharacterStatic(char character)
    {
        // isLetterOrDigit accepts Unicode letters and digits, so 'é' is allowed.
        if (Character.isLetterOrDigit(character) || character == '_' || character == '-')
            return character;
        else
            return IGNORED_CHARACTER;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        // Equal only to instances of exactly this class.
        return otherRule.getClass() == getClass();
    }
}
