/*
 * Maps BACnetReal to and from the BACnet real encoding through a singleton PrimitivePropertyType,
 * passing the float value straight through realAsFloat in both directions.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class RealPropertyType extends PrimitivePropertyType<BACnetReal> {
    public static final RealPropertyType instance = new RealPropertyType();

    // use the singleton instance; don't instantiate
    private RealPropertyType() {}

    @Override
    public BACnetReal decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        return new BACnetReal(decode.realAsFloat());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetReal value) throws EncodeDecodeException {
        encode.realAsFloat(value.getValue());
    }
}
