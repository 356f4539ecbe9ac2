/*
 * Maps BACnetString to and from the BACnet string encoding through a singleton
 * PrimitivePropertyType, handing the Java string value straight to stringAsString in each
 * direction.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class StringPropertyType extends PrimitivePropertyType<BACnetString> {
    public static final StringPropertyType instance = new StringPropertyType();

    // use the singleton instance; don't instantiate
    private StringPropertyType() { }

    @Override
    public BACnetString decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        return new BACnetString(decode.stringAsString());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetString value) throws EncodeDecodeException {
        encode.stringAsString(value.getValue());
    }
}
