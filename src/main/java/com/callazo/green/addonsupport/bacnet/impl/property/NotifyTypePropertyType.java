/*
 * Reads and writes a notify type as an enumerated value, carried as a plain int in both
 * directions.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class NotifyTypePropertyType extends PrimitivePropertyType<BACnetNotifyType> {
    // Tiny Class Pattern
    public final static NotifyTypePropertyType instance = new NotifyTypePropertyType();

    private NotifyTypePropertyType() { }


    @Override
    public BACnetNotifyType decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // The enumerated number is wrapped without any range check here.
        return new BACnetNotifyType(decode.enumeratedAsInt());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetNotifyType value) throws EncodeDecodeException {
        // The same numeric value read by the decoder is written back, so a round trip keeps the
        // number unchanged.
        encode.enumeratedAsInt(value.getValueNumber());
    }

}
