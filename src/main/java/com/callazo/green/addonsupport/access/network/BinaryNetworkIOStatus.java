package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.BoolValue;
import org.jetbrains.annotations.NotNull;

/**
 * The status of a binary network point.
 */
public interface BinaryNetworkIOStatus extends NetworkIOStatus {
    /**
     * Throws rather than returning a value when the point's status reports an error.
     */
    @NotNull
    BoolValue getValue() throws NetworkIOStatusException;
}
