package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.value.FloatValue;
import org.jetbrains.annotations.NotNull;

/**
 * A network point that collects an analog value from the network.
 */
public interface AnalogNetworkIOCollector extends NetworkIO {
    /**
     * How the collector combines the values it collects.
     */
    enum Operation {
        /**
         * Constant names are lowercase; valueOf and stored names must use this exact spelling.
         */
        total,
        average,
        min,
        max
    }

    @NotNull
    FloatValue getInputDefaultValue() throws IllegalStateException;

    @NotNull
    FloatValue getPresentValue();

    /**
     * Tells how collected values are combined into the present value.
     */
    @NotNull
    Operation getOperation();
}
