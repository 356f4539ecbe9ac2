package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.helper.Units;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Value;

import org.jetbrains.annotations.Nullable;

/**
 * Provides access to the value of an object.
 */
public interface PresentValue extends Aspect
{
    /**
     * @return the display string for this {@link PresentValue}
     */
    @Nullable String getDisplayValue();

    /**
     * @return the {@link Value} of the {@link PresentValue}
     */
    @Nullable Value getValue();

    /**
     * @return whether or not this {@link PresentValue} value is coming from the field.
     */
    boolean isFromField();

    /**
     * @return the {@link Units} of this {@link PresentValue}
     */
    @Nullable Units getUnits() throws InvalidValueException;
}
