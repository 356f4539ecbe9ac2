/*
 * Reads and writes an octet string, handed over as a byte array in both directions.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class OctetStringPropertyType extends PrimitivePropertyType<BACnetOctetString> {
    // Tiny Class Pattern
    public final static OctetStringPropertyType instance = new OctetStringPropertyType();

    private OctetStringPropertyType() { }


    @Override
    public BACnetOctetString decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // The decoded bytes become the octet string's value directly.
        return new BACnetOctetString(decode.octetStringAsBytes());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetOctetString value) throws EncodeDecodeException {
        // The byte array from getValue is written as one octet string, the counterpart of
        // octetStringAsBytes in the decoder.
        encode.octetStringAsArray(value.getValue());
    }



}
