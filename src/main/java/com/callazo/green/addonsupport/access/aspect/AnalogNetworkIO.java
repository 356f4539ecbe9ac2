/*
 * Analog network point whose default and present values are FloatValue objects.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.value.FloatValue;
import org.jetbrains.annotations.NotNull;

/**
 * A network point with an analog value.
 */
public interface AnalogNetworkIO extends NetworkIO {
    /**
     * May throw IllegalStateException, which getPresentValue does not declare.
     */
    @NotNull
    FloatValue getInputDefaultValue() throws IllegalStateException;

    @NotNull
    FloatValue getPresentValue();
}
