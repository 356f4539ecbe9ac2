/*
 * Converts BACnet time values between a BACnetTime and the time content read or written through
 * the decoding and encoding contexts, using DateUtil to translate in each direction. Decoding
 * rejects any time that BACnetTime reports as invalid, while encoding writes the value without
 * that check.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class TimePropertyType extends PrimitivePropertyType<BACnetTime>
{
    public static final TimePropertyType instance = new TimePropertyType();

    private TimePropertyType()
    {
    }

    @Override
    public BACnetTime decodePrimitive(DecodingContext decode) throws EncodeDecodeException
    {
        BACnetTime result = new BACnetTime(DateUtil.toTimeRule(decode.timeAsCJTimeContent()));
        // A decoded time that fails isValid is reported as a property/valueOutOfRange BACnet error
        // wrapped in the codec exception, so callers see a BACnet error rather than receiving a
        // bad value.
        if (!result.isValid())
            throw new EncodeDecodeException("Time is invalid.", new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "Time value is invalid."));
        return result;
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetTime value) throws EncodeDecodeException
    {
        encode.timeAsCJTimeContent(DateUtil.toCJTimeContent(value.getTimeRule()));
    }
}
