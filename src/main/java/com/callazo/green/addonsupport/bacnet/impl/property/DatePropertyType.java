/*
 * Encodes and decodes a BACnetDate as a primitive date. The two directions use different forms:
 * decoding yields a date rule, while encoding first converts the value's date rule to CJ date
 * content with DateUtil.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

/**
 * PropertyType for Bacnet Dates.
 */
public final class DatePropertyType extends PrimitivePropertyType<BACnetDate> {
    public static final DatePropertyType instance = new DatePropertyType();

    private DatePropertyType() {
    }

    @Override
    public BACnetDate decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        return new BACnetDate(decode.dateAsDateRule());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetDate value) throws EncodeDecodeException {
        // The conversion step exists because the encoder takes CJ date content, not a date rule.
        encode.dateAsCJDateContent(DateUtil.toCJDateContent(value.getDateRule()));
    }
}
