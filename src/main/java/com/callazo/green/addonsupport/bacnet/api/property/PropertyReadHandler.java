package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * An instance of this type generates BACnet Read-Property, Write-Property and Read-Property-Multiple
 * responses from the data supplied in its read method.
 * @param <T> The {@link BACnetAny BACnet data type} this handler returns.
 */
@FunctionalInterface
public interface PropertyReadHandler<T extends BACnetAny> {

    /**
     * This method returns a non-null instance of a BACnet data type
     * @return a non-null instance of a BACnet data type
     * @throws BACnetException if a data value cannot be returned for this property
     */
    @NotNull
    T read() throws BACnetException;

}
