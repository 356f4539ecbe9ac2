/*
 * Wraps a fixed boolean as a BoolValue that can be read but never changed. set always throws
 * ReadOnlyException and isWritable is false. getValidator throws IllegalStateException rather than
 * returning a validator.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.FloatValidator;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;

import org.jetbrains.annotations.NotNull;

public class PrimitiveBoolValueImpl implements BoolValue
{
    private final boolean value;

    public PrimitiveBoolValueImpl(boolean value)
    {
        this.value = value;
    }

    public boolean getValue() throws InvalidValueException
    {
        return value;
    }

    public void set(boolean newValue) throws InvalidValueException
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
        // String.valueOf gives "true" or "false".
        return String.valueOf(value);
    }

    public FloatValidator getValidator()
    {
        throw new IllegalStateException("Value is read only");
    }
}
