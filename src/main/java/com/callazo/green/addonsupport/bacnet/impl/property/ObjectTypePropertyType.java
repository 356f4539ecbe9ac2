/*
 * Reads and writes an object type as an enumerated value.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class ObjectTypePropertyType extends PrimitivePropertyType<BACnetObjectType> {
    // Tiny Class Pattern
    @SuppressWarnings("WeakerAccess")
    public final static ObjectTypePropertyType instance = new ObjectTypePropertyType();

    private ObjectTypePropertyType() { }


    @Override
    public BACnetObjectType decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // Decoding takes the raw enumerated bytes and narrows them to a short through
        // convertToShort. Encoding, by contrast, writes the type number as an int, so the two
        // directions use different paths.
        return new BACnetObjectType(decode.convertToShort(decode.enumeratedAsBytes(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetObjectType value) throws EncodeDecodeException {
        // The type number is written as an enumerated int.
        encode.enumeratedAsInt(value.getTypeNumber());
    }

}
