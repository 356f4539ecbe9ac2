package com.callazo.green.core.download.impl.gen5;

/**
 * One overridden property of a control program variable: the property's name (its path) and the
 * override value, as written to the instance JSON.
 */
public class J5PropertyData
{
    /**
     * Both fields are fixed at construction.
     */
    private final String propertyName;
    private final String propertyValue;

    public J5PropertyData(String propertyName, String propertyValue)
    {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public String getPropertyValue()
    {
        return propertyValue;
    }

    @Override
    public String toString()
    {
        // Shown as name=value: a name "Limit" with value "5" gives "Limit=5".
        return propertyName + "=" + propertyValue;
    }
}
