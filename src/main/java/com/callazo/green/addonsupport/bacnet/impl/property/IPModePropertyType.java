/*
 * Encodes and decodes an IP mode as an enumerated value stored as an int.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class IPModePropertyType extends PrimitivePropertyType<BACnetIPMode>
{
    public static final IPModePropertyType instance = new IPModePropertyType();

    private IPModePropertyType()
    {
    }

    @Override
    public BACnetIPMode decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        // Decode reads the raw enumerated bytes and converts them with the flag false, as the
        // enumerated type does. Encode writes the number back with enumeratedAsInt.
        return new BACnetIPMode(decode.convertToInt(decode.enumeratedAsBytes(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetIPMode ipMode) throws EncodeDecodeException
    {
        encode.enumeratedAsInt(ipMode.getValueNumber());
    }
}
