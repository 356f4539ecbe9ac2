/*
 * Reads and writes a BACnetPropertyIdentifier as a BACnet enumerated value, through a singleton
 * PrimitivePropertyType.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class PropertyIdentifierPropertyType extends PrimitivePropertyType<BACnetPropertyIdentifier> {
    public static final PropertyIdentifierPropertyType instance = new PropertyIdentifierPropertyType();

    // use the singleton instance; don't instantiate
    private PropertyIdentifierPropertyType() {}

    @Override
    public BACnetPropertyIdentifier decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // convertToInt turns the enumerated content bytes into an int, which becomes the
        // identifier number; encodePrimitive writes that same number back with enumeratedAsInt.
        return new BACnetPropertyIdentifier(decode.convertToInt(decode.enumeratedAsBytes(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetPropertyIdentifier value) throws EncodeDecodeException {
        encode.enumeratedAsInt(value.getIdentifierNumber());
    }
}
