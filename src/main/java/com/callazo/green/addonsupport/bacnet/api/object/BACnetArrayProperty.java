package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

/**
 * This Property "wrapper" represents an Array of BACnet data types. The whole array is
 * accessed via {@link BACnetProperty#read()},{@link BACnetProperty#write(BACnetAny)}, etc...
 * <p>
 * BACnetArrayProperty types retain two special attributes:
 * <p>
 * 1) A property that represent a special "size" property (essentially array.size)
 * 2) An "element(index)" property which gives access to a single element of the array
 *
 */
public interface BACnetArrayProperty<T extends BACnetAny> extends BACnetProperty<BACnetArray<T>> {
    /**
     * Access an element of the array
     *
     * @param arrayIndex The BACnet index
     * @return A property of type T
     */
    BACnetProperty<T> element(int arrayIndex);

    /**
     * Return the property array.size
     *
     * @return Unsigned size
     */
    BACnetProperty<BACnetUnsigned> size();
}
