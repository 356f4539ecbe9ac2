/*
 * Pairs a multiplier and a modulo-divide value, both unsigned, into one immutable value. The class
 * only stores and returns the two fields and compares them.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetPrescale implements BACnetAny
{

    @NotNull
    private final BACnetUnsigned multiplier;
    @NotNull
    private final BACnetUnsigned moduloDivide;

    public BACnetPrescale(@NotNull BACnetUnsigned multiplier, @NotNull BACnetUnsigned moduloDivide)
    {
        this.multiplier = multiplier;
        this.moduloDivide = moduloDivide;
    }

    @NotNull
    public BACnetUnsigned getMultiplier()
    {
        return multiplier;
    }

    @NotNull
    public BACnetUnsigned getModuloDivide()
    {
        return moduloDivide;
    }

    @Override
    public String toString()
    {
        return "BACnetPrescale{" +
            "multiplier=" + multiplier +
            "moduloDivide=" + moduloDivide +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        // An instanceof check also lets a subclass instance compare equal when both fields match.
        if (!(o instanceof BACnetPrescale)) return false;
        BACnetPrescale that = (BACnetPrescale) o;
        return (Objects.equals(multiplier,that.getMultiplier())) && (Objects.equals(moduloDivide,that.getModuloDivide()));
    }


    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal prescales hash alike.
        return Objects.hash(multiplier, moduloDivide);
    }
}
