package com.callazo.logicbuilder.foundation.shape.decorator.formats;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.text.DecimalFormat;

/**
 * Formats numbers with exactly two fraction digits and no grouping.
 */
public class DecimalDecoratorFormatter implements DecoratorFormatter
{
    public static final String NAME = "decimal";

    private DecimalFormat decimalFormat;

    public DecimalDecoratorFormatter()
    {
        decimalFormat = new DecimalFormat();
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
    }
    
    public String getName()
    {
        return NAME;
    }

    public String format(String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, int maximumNumberOfCharacters)
    {
        // These special values are passed through unchanged, because Float.parseFloat accepts them
        // but the number formatting below would mangle them.
        if ("nan".equalsIgnoreCase(value)) {
            return value;
        }
        
        if ("infinity".equalsIgnoreCase(value)) {
            return value;
        }
        
        if ("-infinity".equalsIgnoreCase(value)) {
            return value;
        }
        
        if (value.equals(""))
            value = "0.0";

        value = decimalFormat.format(Float.parseFloat(value));
        // The format already yields exactly two fraction digits. For example, 3.14159 becomes
        // "3.14" and 123.45 stays "123.45".
        return value;
    }

    public String toString()
    {
        return NAME;
    }
}
