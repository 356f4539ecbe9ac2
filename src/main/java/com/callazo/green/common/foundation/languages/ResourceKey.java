/*
 * Wraps a string key so two ResourceKeys with equal strings compare and hash alike.
 */
package com.callazo.green.common.foundation.languages;

public class ResourceKey
{
    private String value;

    public ResourceKey(String _value)
    {
        value = _value;
    }

    public String toString()
    {
        return value;
    }

    public String getKey()
    {
        return toString();
    }

    public boolean equals(Object _equalTo)
    {
        if (value == _equalTo)
        {
            return true;
        }

        // Only another ResourceKey can be equal this way, compared by its string value.
        if (_equalTo instanceof ResourceKey)
        {
            return value.equals(_equalTo.toString());
        }

        return false;
    }

    public int hashCode()
    {
        return getKey().hashCode();
    }
}
