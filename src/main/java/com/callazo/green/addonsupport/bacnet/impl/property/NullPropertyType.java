/*
 * Reads and writes a null value, which carries no payload beyond its tag.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class NullPropertyType extends PrimitivePropertyType<BACnetNull> {
    // Tiny Class Pattern
    public final static NullPropertyType instance = new NullPropertyType();

    private NullPropertyType() { }

    @Override
    public  BACnetNull decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // The null element is consumed from the stream. The shared singleton is then returned, so
        // callers can test for null by identity, as NameValuePropertyType does with ==.
        decode.nil();
        return BACnetNull.instance;
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetNull value) throws EncodeDecodeException {
        // Only the null marker is written, and the passed value is not inspected.
        encode.nil();
    }

}
