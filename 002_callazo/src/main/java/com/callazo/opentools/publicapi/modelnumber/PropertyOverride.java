/*
 * Holds one override: an expression string paired with a value string and an optional
 * UnitConversion. Only the value can change after construction, and equality and toString both
 * cover all three fields.
 */
package com.callazo.opentools.publicapi.modelnumber;

public class PropertyOverride {
    private String expression;
    private String value;
    private UnitConversion conversionMethod;

    public PropertyOverride(String expression, String value, UnitConversion conversionMethod) {
        this.expression = expression;
        this.value = value;
        this.conversionMethod = conversionMethod;
    }

    public String getExpression() {
        return expression;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UnitConversion getConversionMethod() {
        return conversionMethod;
    }

    /**
     * Conversion methods are compared first: two nulls count as equal, exactly one null makes the
     * overrides unequal, and two non-null ones must be equal. Only after that are the expression
     * and value compared as strings.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof PropertyOverride) {
            PropertyOverride compareOverride = (PropertyOverride) object;
            if (conversionMethod != null && compareOverride.conversionMethod != null) {
                if (!conversionMethod.equals(compareOverride.conversionMethod)) {
                    return false;
                }
            } else if (compareOverride.conversionMethod != conversionMethod) {
                return false;
            }

            return (expression.equals(compareOverride.getExpression())
                    && value.equals(compareOverride.getValue()));
        }

        return false;
    }

    /**
     * Prints, for example, "speed = 5  Conversion Method: divideBy10", because
     * UnitConversion.toString yields its method name; a null conversion prints as "null".
     */
    @Override
    public String toString()
    {
        return (expression + " = " + value + "  Conversion Method: " + conversionMethod);
    }

}
