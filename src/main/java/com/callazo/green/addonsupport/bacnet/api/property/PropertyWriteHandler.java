package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * Handler interface for write access to a BACnet property. Implementation classes may perform other
 * bookkeeping as required with the goal of storing or otherwise processing the supplied value; but the
 * work should be nothing more than required to process the supplied value. In particular this interface
 * should not be implemented as a polling loop querying some external system.
 * @param <T> The type of {@link BACnetAny BACnet Data Type}
 */
@FunctionalInterface
public interface PropertyWriteHandler<T extends BACnetAny> {
    /**
     * Throwing BACnetException reports that the write failed for this value.
     */
    void write(@NotNull T value) throws BACnetException;
}
