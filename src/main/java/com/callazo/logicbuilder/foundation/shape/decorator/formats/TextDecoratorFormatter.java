/*
 * Passes text through unchanged, cut to the character limit when one is set.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class TextDecoratorFormatter implements DecoratorFormatter
{
    public static final String NAME = "text";

    public String getName()
    {
        return NAME;
    }

    public String format(String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters)
    {
        // With a limit of 5, "abcdefg" becomes "abcde". A length equal to the limit reaches
        // substring, which returns the whole string. A limit of 0 yields an empty string.
        if (maximumNumberOfCharacters == -1 || value.length() < maximumNumberOfCharacters)
            return value;
        else
            return value.substring(0, maximumNumberOfCharacters);
    }

    public String toString()
    {
        return NAME;
    }
}
