package com.callazo.green.addonsupport.bacnet.data;

/**
 * An immutable value class corresponding to a BACnet Double (double-precision real).
 * Equality compares double bit patterns, so NaN equals NaN while 0.0 and -0.0 are unequal,
 * consistent with hashCode.
 */
public final class BACnetDouble implements BACnetAny
{
    private final double value;

    public BACnetDouble(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "BACnetDouble{" +
            "value=" + value +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && getClass() == o.getClass() && Double.doubleToLongBits(value) == Double.doubleToLongBits(((BACnetDouble) o).value);
    }

    @Override
    public int hashCode()
    {
        // Double.hashCode folds doubleToLongBits, matching equals. All NaNs hash alike, while 0.0
        // hashes to 0 and -0.0 to 0x80000000.
        return Double.hashCode(value);
    }
}
