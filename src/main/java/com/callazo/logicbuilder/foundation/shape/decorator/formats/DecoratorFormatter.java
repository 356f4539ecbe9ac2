/*
 * Contract for turning an evaluated raw value into display text, optionally bounded by a character
 * limit. -1 means no limit.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface DecoratorFormatter
{
    public String getName();
    public String format(String currentValue, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters);
}
