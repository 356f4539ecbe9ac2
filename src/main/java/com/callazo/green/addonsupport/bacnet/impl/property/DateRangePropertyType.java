/*
 * Converts a BACnetDateRange to and from two consecutive dates, each handled by DatePropertyType.
 * No context tags separate the two dates, so the order of items is the only thing distinguishing
 * the start from the end.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class DateRangePropertyType extends ComplexPropertyType<BACnetDateRange> {

    public static final DateRangePropertyType instance = new DateRangePropertyType();

    private DateRangePropertyType() {
    }

    @Override
    public BACnetDateRange decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // The first date read is always taken as the start and the second as the end; no ordering
        // check between them is made here.
        final BACnetDate start = decoder.decode(DatePropertyType.instance);
        final BACnetDate end = decoder.decode(DatePropertyType.instance);
        return new BACnetDateRange(start, end);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDateRange value) throws CommException, EncodeDecodeException {
        encoder.encode(DatePropertyType.instance, value.getStartDate());
        encoder.encode(DatePropertyType.instance, value.getEndDate());
    }
}
