/*
 * Holds a polarity as a raw integer and converts between that integer and the normal and reverse
 * constants. Building from a constant stores its number, and getValue maps the stored number back
 * through a static cache shared by all instances. Equality and hashing use only the raw number.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

public class BACnetPolarity implements BACnetAny
{

    /**
     * Numbers come from ordinal(), so normal is 0 and reverse is 1. Reordering or inserting
     * constants would change these numbers.
     */
    public enum Values implements BACnetEnumerated.Enum {
        normal,
        reverse;

        @Override
        public int getNumber()
        {
            return ordinal();
        }
    }


    @NotNull
    private final static BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.reverse.getNumber());


    private final int value;

    /**
     * Any int is accepted, including numbers with no constant, such as 7; these still work with
     * getValueNumber and equals but make getValue throw.
     */
    public BACnetPolarity(int value)
    {
        this.value = value;
    }

    public BACnetPolarity(Values value)
    {
        this.value = value.getNumber();
    }

    @NotNull
    public Values getValue() throws IllegalArgumentException
    {
        Values result = valuesCache.lookup(value);
        // A null from the cache means the stored number matches no constant.
        if (result == null)
        {
            throw new IllegalArgumentException("Cannot find Values constant for number " + value);
        }
        return result;
    }

    public int getValueNumber()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "BACnetBinaryPV{" +
            "value=" + value +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o ||
            !(o == null || getClass() != o.getClass()) && value == ((BACnetPolarity) o).value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }
}
