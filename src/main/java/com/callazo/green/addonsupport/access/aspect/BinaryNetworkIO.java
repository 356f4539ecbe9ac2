/*
 * Binary network point whose default and present values are BoolValue objects.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.value.BoolValue;
import org.jetbrains.annotations.NotNull;

/**
 * A network point with a binary value.
 */
public interface BinaryNetworkIO extends NetworkIO {
    /**
     * May throw IllegalStateException, which getPresentValue does not declare.
     */
    @NotNull
    BoolValue getInputDefaultValue() throws IllegalStateException;

    @NotNull
    BoolValue getPresentValue();
}
