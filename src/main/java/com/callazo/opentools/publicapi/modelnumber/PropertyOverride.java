/*
 * Holds one override that pairs an expression string with a replacement value and an optional
 * UnitConversion. Only the value can change after construction, and equality and hashing cover all
 * three fields.
 */
package com.callazo.opentools.publicapi.modelnumber;

import java.util.Objects;

public class PropertyOverride
{
    private String expression;
    private String value;
    private UnitConversion conversionMethod;

    public PropertyOverride(String expression, String value, UnitConversion conversionMethod)
    {
        this.expression = expression;
        this.value = value;
        this.conversionMethod = conversionMethod;
    }

    public String getExpression()
    {
        return expression;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The value feeds hashCode, so changing it while this object is a key in a hash-based set or
     * map makes later lookups miss it.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    public UnitConversion getConversionMethod()
    {
        return conversionMethod;
    }

    @Override
    public boolean equals(final Object object)
    {
        if (object instanceof PropertyOverride)
        {
            final PropertyOverride compareOverride = (PropertyOverride) object;
            // Two null conversion methods count as equal, while exactly one null makes the
            // reference check below fail.
            if (conversionMethod != null && compareOverride.conversionMethod != null)
            {
                if (!conversionMethod.equals(compareOverride.conversionMethod))
                {
                    return false;
                }
            } else if (compareOverride.conversionMethod != conversionMethod)
            {
                return false;
            }
            // The expression and value of this object must be non-null, since equals is called on
            // them directly.
            return expression.equals(compareOverride.getExpression()) &&
                    value.equals(compareOverride.getValue());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts nulls, so a missing conversion method still hashes consistently
        // with equals.
        return Objects.hash(expression, value, conversionMethod);
    }

    @Override
    public String toString()
    {
        return expression + " = " + value + "  Conversion Method: " + conversionMethod;
    }
}
