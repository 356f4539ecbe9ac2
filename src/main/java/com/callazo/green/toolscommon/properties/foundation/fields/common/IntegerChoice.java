package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * A choice of an enumeration field standing for a whole number, shown as the number.
 */
public class IntegerChoice implements EnumerationEditorField.EnumerationChoice<Integer>
{
    private final Integer value;

    public IntegerChoice(int value)
    {
        this.value = value;
    }

    public Integer getValue()
    {
        return value;
    }

    public String toString()
    {
        return value.toString();
    }

    /**
     * Equal by number, so a new IntegerChoice(3) finds an existing one in lists and maps; hashCode
     * follows the same number.
     */
    public boolean equals(Object other)
    {
        return other instanceof IntegerChoice && value.equals(((IntegerChoice) other).value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }
}
