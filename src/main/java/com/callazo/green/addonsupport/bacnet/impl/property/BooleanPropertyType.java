/*
 * Encodes and decodes a BACnetBoolean as a primitive boolean, passing the plain Java boolean
 * between the value object and the context in both directions.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class BooleanPropertyType extends PrimitivePropertyType<BACnetBoolean> {

    public static final BooleanPropertyType instance = new BooleanPropertyType();

    private BooleanPropertyType() {
    }

    @Override
    public BACnetBoolean decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        return new BACnetBoolean(decode.boolAsBoolean());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetBoolean value) throws EncodeDecodeException {
        encode.boolAsBoolean(value.getValue());
    }
}
