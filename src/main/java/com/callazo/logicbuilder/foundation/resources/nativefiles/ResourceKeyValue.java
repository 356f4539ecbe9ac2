package com.callazo.logicbuilder.foundation.resources.nativefiles;

/**
 * One key and its translated text from an internationalized resource file. Two pairs are equal
 * when both key and value are equal. The fields are read directly by the resource tools.
 */
public class ResourceKeyValue
{
    public final String key;
    /**
     * The value takes part in equals and hashCode. Changing it while the pair is in a hash set, or
     * is a map key, loses the entry.
     */
    public String value;

    public ResourceKeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ResourceKeyValue))
            return false;
        ResourceKeyValue other = (ResourceKeyValue) o;
        return java.util.Objects.equals(key, other.key) && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }
}
