/*
 * Reads and writes an object identifier as a single int, which the data class wraps.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class ObjectIdentifierPropertyType extends PrimitivePropertyType<BACnetObjectIdentifier> {
    // Tiny Class Pattern
    public final static ObjectIdentifierPropertyType instance = new ObjectIdentifierPropertyType();

    private ObjectIdentifierPropertyType() { }


    @Override
    public BACnetObjectIdentifier decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // The int read from the stream becomes the identifier unchanged.
        return new BACnetObjectIdentifier(decode.objectIdAsInt());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetObjectIdentifier value) throws EncodeDecodeException {
        // The int returned by getObjectId is written, so decoding then re-encoding gives the same
        // number.
        encode.objectIdAsInt(value.getObjectId());
    }

}
