/*
 * Mutable bean pairing a units display name with an int value. The no-arg constructor leaves the
 * name null and the value 0 until the setters fill them.
 */
package com.callazo.green.addonsupport.access.aspect.impl.helper;

import com.callazo.green.addonsupport.access.aspect.helper.Units;

public class UnitsImpl implements Units
{
    private String displayName;
    private int value;

    public UnitsImpl()
    {
    }

    public UnitsImpl(String displayName, int value)
    {
        this.displayName = displayName;
        this.value = value;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getValue()
    {
        return value;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * Debug text only; for example, name "deg" with value 5 renders as
     * UnitsImpl{displayName='deg', value=5}.
     */
    public String toString()
    {
        return "UnitsImpl{" +
                "displayName='" + displayName + '\'' +
                ", value=" + value +
                '}';
    }
}
