/*
 * Accepts "true" or "false" in any letter case, and typing allows only letters found in either
 * word. The value must not be null, because validate lowercases it without a check.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class BooleanRule implements DisplayedFieldRule
{
    private static final String FALSE = "false";
    private static final String TRUE = "true";

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        return otherRule instanceof BooleanRule;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        // Lowercasing makes the comparison case-insensitive; for example, "FaLsE" passes.
        value = value.toLowerCase();
        if (TRUE.equals(value) || FALSE.equals(value))
            return null;
        else
            return new BooleanError();
    }

    @Override
    public char validateCharacter(char character)
    {
        // The returned character is lowercased, so typing 'F' yields 'f'.
        character = Character.toLowerCase(character);

        // A letter is kept if it appears in either constant, so 'a' and 'l' are allowed through
        // "false".
        if (TRUE.indexOf(character) != -1 || FALSE.indexOf(character) != -1)
            return character;
        else
            return IGNORED_CHARACTER;
    }

    public class BooleanError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return languageInfo.getText("This_is_not_a_valid_value_This");
        }
    }
}
