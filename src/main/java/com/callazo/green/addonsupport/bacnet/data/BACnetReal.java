/*
 * Wraps a single-precision float as an immutable BACnet value. Equality and hashing compare the
 * float's bit pattern rather than using ==.
 */
package com.callazo.green.addonsupport.bacnet.data;

public final class BACnetReal implements BACnetAny
{
    private final float value;

    public BACnetReal(float value)
    {
        this.value = value;
    }

    public float getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "BACnetReal{" +
            "value=" + value +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing bits makes NaN equal to NaN, and makes 0.0f and -0.0f unequal, unlike ==.
        return o != null && getClass() == o.getClass() && Float.floatToIntBits(value) == Float.floatToIntBits(((BACnetReal) o).value);
    }

    @Override
    public int hashCode()
    {
        // Uses the same bits as equals, so equal reals always hash alike.
        return Float.floatToIntBits(value);
    }
}
