package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.FloatValue;
import org.jetbrains.annotations.NotNull;

/**
 * The status of an analog network point.
 */
public interface AnalogNetworkIOStatus extends NetworkIOStatus {
    /**
     * Throws rather than returning a value when the point's status reports an error.
     */
    @NotNull
    FloatValue getValue() throws NetworkIOStatusException;
}
