/*
 * Maps event transition bits to and from a bit string. Decode wraps the boolean array of the
 * decoded bit string, and encode builds a new BACnetBitString from the value's boolean array. Bit
 * positions pass through unchanged in both directions.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventTransitionBits;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class EventTransitionBitsPropertyType extends PrimitivePropertyType<BACnetEventTransitionBits>
{
    public static final EventTransitionBitsPropertyType instance = new EventTransitionBitsPropertyType();

    private EventTransitionBitsPropertyType()
    {
    }

    @Override
    public BACnetEventTransitionBits decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        return new BACnetEventTransitionBits(decode.bitString().getBooleanArray());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetEventTransitionBits value) throws EncodeDecodeException
    {
        encode.bitString(new BACnetBitString(value.getValues()));
    }
}
