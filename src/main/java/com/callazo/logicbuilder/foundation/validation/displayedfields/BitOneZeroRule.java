/*
 * Accepts only the exact strings "0" and "1". Typing lets through just those two digits, so longer
 * input such as "10" can be typed but then fails validate.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class BitOneZeroRule implements DisplayedFieldRule
{
    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        // Calling equals on the literals means a null value gets BitError instead of throwing.
        // There is no trimming, so " 1" fails.
        if (!"0".equals(value) && !"1".equals(value))
            return new BitError();
        else
            return null;
    }

    @Override
    public char validateCharacter(char character)
    {
        // Any other character is filtered out.
        if (character == '0' || character == '1')
            return character;
        else
            return IGNORED_CHARACTER;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        return otherRule instanceof BitOneZeroRule;
    }

    public class BitError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return languageInfo.getText("This_is_not_a_valid_value_Bit_OneZero");
        }
    }
}
