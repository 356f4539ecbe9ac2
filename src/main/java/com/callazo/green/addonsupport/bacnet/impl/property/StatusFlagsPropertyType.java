/*
 * Reads and writes BACnetStatusFlags as a four-bit BACnet bit string through a singleton
 * PrimitivePropertyType.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class StatusFlagsPropertyType extends PrimitivePropertyType<BACnetStatusFlags> {
    public static final StatusFlagsPropertyType instance = new StatusFlagsPropertyType();

    // use the singleton instance; don't instantiate
    private StatusFlagsPropertyType() {}

    @Override
    public BACnetStatusFlags decodePrimitive(DecodingContext decode) throws EncodeDecodeException {
        // The first four bits map in order to in-alarm, fault, overridden and out-of-service, the
        // same order in which encodePrimitive fills them.
        boolean[] bits = decode.bitStringAsBooleans();
        return new BACnetStatusFlags(bits[0], bits[1], bits[2], bits[3]);
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetStatusFlags value) throws EncodeDecodeException {
        // For example, a point that is only in fault is written as the bits false, true, false,
        // false.
        boolean[] bits = new boolean[4];
        bits[0] = value.isInAlarm();
        bits[1] = value.isFault();
        bits[2] = value.isOverridden();
        bits[3] = value.isOutOfService();
        encode.bitStringAsBooleans(bits);
    }
}
