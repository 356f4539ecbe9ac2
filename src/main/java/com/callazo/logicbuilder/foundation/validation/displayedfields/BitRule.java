/*
 * Accepts "true" or "false" in any letter case. A null value or any other text yields BitError.
 * Typing allows only letters that occur in either word.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class BitRule implements DisplayedFieldRule
{
    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        if (value != null)
        {
            // Lowercasing first lets "TRUE" and "False" pass.
            value = value.toLowerCase();

            if ("true".equals(value) || "false".equals(value))
                return null;
        }

        return new BitError();
    }

    @Override
    public char validateCharacter(char character)
    {
        // The lowercased character is returned, so typing 'T' yields 't' rather than the original.
        character = Character.toLowerCase(character);

        // "truefals" holds every distinct letter of both words. Letter order is not enforced here;
        // validate checks the whole word.
        if ("truefals".indexOf(character) != -1)
            return character;
        else
            return IGNORED_CHARACTER;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        return otherRule instanceof BitRule;
    }

    public class BitError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return languageInfo.getText("This_is_not_a_valid_value_This");
        }
    }
}
