/*
 * Reads and writes a BACnetReliability as a BACnet enumerated value through a singleton
 * PrimitivePropertyType.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class ReliabilityPropertyType extends PrimitivePropertyType<BACnetReliability> {
    public static final ReliabilityPropertyType instance = new ReliabilityPropertyType();

    // use the singleton; don't instantiate
    private ReliabilityPropertyType() {}

    @Override
    public BACnetReliability decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // convertToInt turns the enumerated bytes into an int, and encodePrimitive writes
        // getValueNumber back with enumeratedAsInt, so the same number round-trips.
        return new BACnetReliability(decode.convertToInt(decode.enumeratedAsBytes(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetReliability value) throws EncodeDecodeException {
        encode.enumeratedAsInt(value.getValueNumber());
    }
}
