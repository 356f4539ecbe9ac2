/*
 * Encodes a BACnetTimeValue as a time followed by one primitive value, with no context tags, by
 * delegating each part to the time and any-primitive property types. Decoding reads the same two
 * items in the same order, so the order of the two calls in each method must stay matched.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class TimeValuePropertyType extends ComplexPropertyType<BACnetTimeValue>
{
    public static final TimeValuePropertyType instance = new TimeValuePropertyType();

    private TimeValuePropertyType()
    {
    }

    @Override
    public BACnetTimeValue decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        BACnetTime time = decoder.decode(TimePropertyType.instance);
        BACnetAny value = decoder.decode(AnyPrimitivePropertyType.instance);
        return new BACnetTimeValue(time, value);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetTimeValue timeValue) throws CommException, EncodeDecodeException
    {
        encoder.encode(TimePropertyType.instance, timeValue.getTime());
        encoder.encode(AnyPrimitivePropertyType.instance, timeValue.getValue());
    }
}
