/*
 * Wraps a fixed float as a FloatValue that can be read but not changed. set throws
 * ReadOnlyException, isWritable is false, and getValidator throws IllegalStateException instead of
 * returning a validator.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.FloatValidator;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;

import org.jetbrains.annotations.NotNull;

public class PrimitiveFloatValueImpl implements FloatValue
{
    private final float value;

    public PrimitiveFloatValueImpl(float value)
    {
        this.value = value;
    }

    public float getValue() throws InvalidValueException
    {
        return value;
    }

    /**
     * The bounds are the two infinities, so any finite float compares as lying between them.
     */
    public float getMaximum()
    {
        return Float.POSITIVE_INFINITY;
    }

    public float getMinimum()
    {
        return Float.NEGATIVE_INFINITY;
    }

    public void set(float newValue) throws InvalidValueException
    {
        throw new ReadOnlyException("Value is read only");
    }

    public boolean isWritable()
    {
        return false;
    }

    @NotNull
    public String getValueAsString() throws InvalidValueException
    {
        // String.valueOf follows Float.toString, so 1.5f gives "1.5" and 1e10f gives "1.0E10".
        return String.valueOf(value);
    }

    public FloatValidator getValidator()
    {
        throw new IllegalStateException("Value is read only");
    }
}
