/*
 * Applies the same checks as DeviceAliasRule, except that a null or empty value is accepted.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class DeviceAliasReferenceRule implements DisplayedFieldRule
{
    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        if(value == null || "".equals(value))
            return null;

        // Passing this means the character scan uses this rule's validateCharacter.
        return DeviceAliasRule.validateStatic(value, this);
    }

    @Override
    public char validateCharacter(char character)
    {
        return DeviceAliasRule.validateCharacterStatic(character);
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        // Equal only to instances of exactly this class, so never equal to a DeviceAliasRule.
        return otherRule.getClass() == getClass();
    }
}
