/*
 * Wraps exactly one value of any BACnet type so that it can sit in a priority slot. The typed
 * accessors check the wrapped value's runtime type, casting it or throwing. Shared entries exist
 * for null and for enumerated 1 and 0, and equality is delegated to the wrapped value.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetPriorityValue implements BACnetAny
{

    /**
     * One shared instance that wraps the null singleton; it can be reused because the wrapped
     * value never changes.
     */
    public final static BACnetPriorityValue NULL_ENTRY = new BACnetPriorityValue(BACnetNull.instance);
    /**
     * These wrap enumerated 1 and 0, so asEnum works on them while asUns and asReal throw.
     */
    public final static BACnetPriorityValue ENUM_TRUE_ENTRY = new BACnetPriorityValue(new BACnetEnumerated(1));
    public final static BACnetPriorityValue ENUM_FALSE_ENTRY = new BACnetPriorityValue(new BACnetEnumerated(0));

    @NotNull
    private final BACnetAny value;

    public BACnetPriorityValue(@NotNull BACnetAny value)
    {
        this.value = value;
    }

    /**
     * Lets callers ask for the expected type directly; a mismatch, such as asking a real for
     * asUns, gives IllegalArgumentException instead of a ClassCastException.
     */
    public BACnetUnsigned asUns() throws IllegalArgumentException
    {
        if (!(value instanceof BACnetUnsigned))
            throw new IllegalArgumentException("Value not of type BACnetUnsigned");
        else
            return (BACnetUnsigned) value;
    }

    public BACnetEnumerated asEnum() throws IllegalArgumentException
    {
        if (!(value instanceof BACnetEnumerated))
            throw new IllegalArgumentException("Value not of type BACnetEnumerated");
        else
            return (BACnetEnumerated) value;
    }

    /**
     * This throws IllegalArgumentException on a type mismatch in the same way as the other
     * accessors, although the signature does not declare it.
     */
    public BACnetReal asReal()
    {
        if (!(value instanceof BACnetReal))
            throw new IllegalArgumentException("Value not of type BACnetReal");
        else
            return (BACnetReal) value;
    }

    @NotNull
    public BACnetAny getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "BACnetPriorityValue {" +
            "value=" + value +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetPriorityValue that = (BACnetPriorityValue) o;
        // The result depends entirely on the wrapped type's equals, so two entries are equal only
        // if their values are equal.
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value);
    }
}
