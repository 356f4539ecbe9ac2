/*
 * Encodes and decodes a BACnetBitString as a primitive bit string, using a boolean array as the
 * exchanged form in both directions. The context objects do the actual bit packing.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class BitStringPropertyType extends PrimitivePropertyType<BACnetBitString> {

    public static final BitStringPropertyType instance = new BitStringPropertyType();

    private BitStringPropertyType() {
    }

    @Override
    public BACnetBitString decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        return new BACnetBitString(decode.bitStringAsBooleans());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetBitString value) throws EncodeDecodeException {
        // getBooleanArray supplies the same boolean-array form that decodePrimitive hands to the
        // constructor.
        encode.bitStringAsBooleans(value.getBooleanArray());
    }
}
