package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * An instance of this interface is used as the handler for write operations to a property that provides
 * a priority array to resolve conflicting commands.
 * @param <T> The data type into which the property can be written
 */

@FunctionalInterface
public interface CommandablePropertyWriteHandler<T extends BACnetAny> {
    /**
     * Priority selects the slot in the priority array that this value is written to.
     */
    void write(@NotNull T value, int priority) throws BACnetException;
    /**
     * Does nothing by default, so a lambda-based handler silently ignores relinquish requests
     * unless this method is overridden.
     */
    default void relinquish(int priority) throws BACnetException {};
}
