/*
 * Rule that accepts every value, including null, and every character. Any two DateRules are equal,
 * since the rule has no settings.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class DateRule implements DisplayedFieldRule
{

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        return otherRule instanceof DateRule;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        return null;
    }

    @Override
    public char validateCharacter(char character)
    {
        return character;
    }
}
