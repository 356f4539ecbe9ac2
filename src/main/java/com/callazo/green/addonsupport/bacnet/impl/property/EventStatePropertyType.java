/*
 * Encodes and decodes an event state as a single enumerated value held as an int. Decode reads the
 * number with enumeratedAsInt, and encode writes back the state's getValueNumber.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class EventStatePropertyType extends PrimitivePropertyType<BACnetEventState>
{
    public static final EventStatePropertyType instance = new EventStatePropertyType();

    private EventStatePropertyType()
    {
    }

    @Override
    public BACnetEventState decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        return new BACnetEventState(decode.enumeratedAsInt());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetEventState bacnetEventState) throws EncodeDecodeException
    {
        encode.enumeratedAsInt(bacnetEventState.getValueNumber());
    }
}
