/*
 * Rounds a numeric string to a whole number and prints it with no grouping separators.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.text.DecimalFormat;

public class IntegerDecoratorFormatter implements DecoratorFormatter
{
    public static final String NAME = "integer";

    private DecimalFormat decimalFormat;

    public IntegerDecoratorFormatter()
    {
        decimalFormat = new DecimalFormat();
        decimalFormat.setGroupingUsed(false);
    }
    
    public String getName()
    {
        return NAME;
    }

    /**
     * An empty string counts as zero. The value is parsed as a float, so DecimalFormat's default
     * half-even rounding makes "2.5" become "2" and "3.5" become "4". Float precision also shifts
     * large inputs: "16777217" prints as "16777216". Non-numeric text throws
     * NumberFormatException.
     */
    public String format(String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters)
    {
        if (value.equals(""))
            value = "0.0";

        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(0);
        return decimalFormat.format(Float.parseFloat(value));
    }

    public String toString()
    {
        return NAME;
    }
}
