package com.callazo.green.common;

import java.io.Serializable;

/**
 * Base of the product's typed constants: each instance is one named value, compared by
 * identity. The string form is also the key of the constant's text in a PropertyResource.
 */
public class Constant implements Serializable, Comparable
{
    protected final String stringForm;

    public Constant(String stringForm)
    {
        this.stringForm = stringForm;
    }

    /**
     * A constant that also enters itself in the lookup map, under its string form.
     */
    @SuppressWarnings("unchecked")
    public Constant(String stringForm, java.util.Map searchMap)
    {
        this(stringForm);
        // The map gets this object before any subclass constructor runs. A later constant with the
        // same string form replaces this entry.
        searchMap.put(stringForm, this);
    }

    /**
     * Returns the entry of the list whose string form equals the value (case sensitive).
     *
     * @throws CJDataValueException if no entry matches
     */
    public static <T extends Constant> T findConstant(T[] testList, String value)
        throws CJDataValueException
    {
        for (T constant : testList)
        {
            // A null value matches no entry and ends in the exception.
            if (constant.stringForm.equals(value))
                return constant;
        }
        throw new CJDataValueException("Unknown constant \"" + value + "\"");
    }

    public String getStringForm()
    {
        return stringForm;
    }

    /**
     * The text of this constant in the language of the given resource.
     */
    public String toString(PropertyResource property)
    {
        // The string form is the lookup key, so renaming a constant also needs its text entries
        // renamed.
        return property.lookup(stringForm);
    }

    @Override
    public String toString()
    {
        return stringForm;
    }

    public int compareTo(Object o)
    {
        // Throws ClassCastException for anything but a Constant. Two different constants with the
        // same string form compare as 0 but are not equal, since equality is identity.
        return stringForm.compareTo(((Constant) o).stringForm);
    }
}
