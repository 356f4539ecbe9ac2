/*
 * Converts a BACnetDateTime to and from a date followed immediately by a time. The date and time
 * are handled by DatePropertyType and TimePropertyType with no context tags, so both directions
 * depend on the date coming first.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public final class DateTimePropertyType extends ComplexPropertyType<BACnetDateTime> {
    public static final DateTimePropertyType instance = new DateTimePropertyType();

    private DateTimePropertyType() {
    }

    @Override
    public BACnetDateTime decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Reading the time before the date would hand date bytes to the time decoder, so this
        // order must match encodeComplex.
        BACnetDate date = decoder.decode(DatePropertyType.instance);
        BACnetTime time = decoder.decode(TimePropertyType.instance);
        return new BACnetDateTime(date, time);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDateTime value) throws CommException, EncodeDecodeException {
        encoder.encode(DatePropertyType.instance, value.getDate());
        encoder.encode(TimePropertyType.instance, value.getTime());
    }
}
