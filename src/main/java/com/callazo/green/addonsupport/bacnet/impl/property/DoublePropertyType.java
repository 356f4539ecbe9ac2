/*
 * Encodes and decodes a BACnet double as a primitive value, unwrapping it to a Java double for the
 * context's doubleRealAsDouble and wrapping the decoded double back into a BACnetDouble; any
 * pending context tag is applied by that context.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class DoublePropertyType extends PrimitivePropertyType<BACnetDouble>
{
    public static final DoublePropertyType instance = new DoublePropertyType();

    private DoublePropertyType() {}

    @Override
    public BACnetDouble decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        return new BACnetDouble(decode.doubleRealAsDouble());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetDouble value) throws EncodeDecodeException
    {
        encode.doubleRealAsDouble(value.getValue());
    }
}
