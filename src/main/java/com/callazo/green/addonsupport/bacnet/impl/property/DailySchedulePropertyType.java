/*
 * Converts a BACnetDailySchedule to and from a single context 0 field. That field holds a list of
 * time values, each handled by TimeValuePropertyType.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class DailySchedulePropertyType extends ComplexPropertyType<BACnetDailySchedule> {

    public static final DailySchedulePropertyType instance = new DailySchedulePropertyType();

    private DailySchedulePropertyType() {
    }

    @Override
    public BACnetDailySchedule decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // The list sits inside the context 0 wrapper, and each element is decoded by
        // TimeValuePropertyType.
        final BACnetList<BACnetTimeValue> timeValues = decoder.forContext(0).decode(ListPropertyType.instanceOf(TimeValuePropertyType.instance));
        return new BACnetDailySchedule(timeValues);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDailySchedule value) throws CommException, EncodeDecodeException {
        // The same list type is used on the way out, so encoding and decoding agree on the element
        // format.
        encoder.forContext(0).encode(ListPropertyType.instanceOf(TimeValuePropertyType.instance), value.getTimeValues());
    }
}
