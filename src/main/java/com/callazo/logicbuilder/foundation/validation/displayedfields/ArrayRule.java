/*
 * Limits a multistate value to a maximum number of states, counting the lines produced by
 * MultistateUtility.breakIntoLines. validate increments a mutable holder from the anonymous
 * callback, because the callback cannot assign a local variable, and returns TooManyStates when
 * the count exceeds the limit. Typing is not filtered.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateUtility;

public class ArrayRule implements DisplayedFieldRule{

    /**
     * Two ArrayRules are equal only when this limit matches.
     */
    private int maximumNumberOfStates;

    public ArrayRule(int maximumNumberOfStates)
    {
        this.maximumNumberOfStates = maximumNumberOfStates;
    }

    @Override
    public boolean equals(DisplayedFieldRule otherRule)
    {
        if (!(otherRule instanceof ArrayRule))
            return false;

        return (((ArrayRule)otherRule).maximumNumberOfStates == maximumNumberOfStates);
    }

    public int getMaximumNumberOfStates()
    {
        return maximumNumberOfStates;
    }

    @Override
    public DisplayedFieldError validate(String value, EditorType errorFormatEditorType)
    {
        final IntegerHolder integerHolder = new IntegerHolder();
        // The callback only counts; it returns true for each line and ignores the line text and
        // extra info.
        MultistateUtility.breakIntoLines(value, new MultistateUtility.BreakInteraction()
        {
            @Override
            public boolean processSingleLine(String singleLine, int lineNumber, int totalLines, MultistateExtraInfo multistateExtra)
            {
            integerHolder.value++;
            return true;
            }
        });

        // For example, with a limit of 3, a four-line value gives TooManyStates(4), while exactly
        // three lines passes.
        if (integerHolder.value > maximumNumberOfStates)
            return new TooManyStates(integerHolder.value);
        else
            return null;
    }

    private class IntegerHolder
    {
        private int value;
    }

    @Override
    public char validateCharacter(char character)
    {
        return character;
    }

    /**
     * getMessage reports only the limit, as fixed English text rather than a LanguageInfo lookup,
     * while toString also includes the count found.
     */
    private class TooManyStates implements DisplayedFieldError
    {
        private int totalFound;

        public TooManyStates(int totalFound)
        {
            this.totalFound = totalFound;

        }

        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return "Too many states. Only " + maximumNumberOfStates + " are allowed";
        }

        @Override
        public String toString()
        {
            return "Too many states. Found " + totalFound + " but only " + maximumNumberOfStates + " are allowed.";
        }
    }

    /**
     * Its message is fixed English text, not looked up through LanguageInfo.
     */
    private class TooLongError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return "Can only be 20 charcters per line";
        }
    }
}
