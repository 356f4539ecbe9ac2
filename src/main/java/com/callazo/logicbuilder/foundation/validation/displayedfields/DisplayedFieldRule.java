/*
 * Contract for field rules. validate returns null for an acceptable value or an error describing
 * the problem. validateCharacter returns the character to keep, possibly changed, or
 * IGNORED_CHARACTER to filter it out.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public interface DisplayedFieldRule
{
    public static final char IGNORED_CHARACTER = (char)0;

    /**
     * Rules in this package compare the returned character with the input to detect a rejected
     * character.
     */
    DisplayedFieldError validate(String value, EditorType errorFormatEditorType);
    char validateCharacter(char character);

    /**
     * Takes a DisplayedFieldRule rather than Object, so it overloads Object.equals instead of
     * overriding it.
     */
    boolean equals(DisplayedFieldRule otherRule);
}
