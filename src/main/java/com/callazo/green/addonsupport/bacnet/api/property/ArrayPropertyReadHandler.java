package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for read access to an array property. The methods of this interface generate
 * BACnet Read-Property, Write-Property and Read-Property-Multiple responses from the data
 * supplied in its methods.
 * @param <T> The type of {@link BACnetAny BACnet Data Type} held in the array.
 */

public interface ArrayPropertyReadHandler<T extends BACnetAny> extends PropertyReadHandler<BACnetArray<T>> {

    /**
     * Narrows the inherited read to the array type and returns the whole array at once.
     */
    @Override
    @NotNull
    BACnetArray<T> read() throws BACnetException;

    /**
     * This method returns the data element at the specified array index.
     * @param index the array index for which to return the value
     * @return the data element at the specified array index
     * @throws BACnetException if the index is unknown or cannot be returned for another reason
     */
    T read(int index) throws BACnetException;

    /**
     * This method returns the number of elements in the array.
     * @return the number of elements in the array
     * @throws BACnetException if the size cannot be returned for some reason
     */
    BACnetUnsigned readSize() throws BACnetException;

}
