/*
 * Constant that pairs an inherited string form with an int value, used for lookup by number, for
 * display through a resource bundle and for ordering by the int.
 */
package com.callazo.green.common;

public class NumericConstant extends Constant
{

    private int intValue;

    public NumericConstant(String strValue, int intVal)
    {
        super(strValue);
        this.intValue = intVal;
    }

    public int intValue()
    {
        return intValue;
    }

    public Integer getInteger()
    {
        return intValue;
    }

    /**
     * Scans in array order and returns the first element whose int equals value; no match,
     * including an empty array, throws.
     */
    static public NumericConstant findConstant(NumericConstant[] testList, int value)
        throws CJDataValueException
    {
        for (int i = 0; i < testList.length; i++)
        {
            NumericConstant nc = testList[i];
            if (nc.intValue() == value)
            {
                return nc;
            }
        }
        throw new CJDataValueException("Unknown constant \"" + value + "\"");
    }

    /**
     * Display text is found by looking up the inherited string form as a key in the given
     * resource.
     */
    public String toString(PropertyResource property)
    {
        return property.lookup(stringForm);
    }

    /**
     * Orders by the int; for example, 3 against 5 gives -2. A non-NumericConstant argument fails
     * the cast.
     */
    public int compareTo(Object o)
    {
        NumericConstant c = (NumericConstant) o;
        return intValue - c.intValue;
    }
}
