package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

import org.jetbrains.annotations.NotNull;

/**
 * Handler interface for write access to an array property. The methods of this interface
 * handle BACnet Write-Property, Read-Property and Read-Property-Multiple requests.
 * @param <T> The type of {@link BACnetAny BACnet Data Type} held in the array.
 */
public interface ArrayPropertyWriteHandler<T extends BACnetAny> extends PropertyWriteHandler<BACnetArray<T>> {

    /**
     * Writes one element at the given index; the implementation throws BACnetException for an
     * index it rejects.
     */
    void write(T value, int index) throws BACnetException;
    /**
     * Resizes the array to the given element count.
     */
    void writeSize(BACnetUnsigned size) throws BACnetException;
    /**
     * Replaces the whole array in a single write.
     */
    @Override
    void write(@NotNull BACnetArray<T> array) throws BACnetException;

}
