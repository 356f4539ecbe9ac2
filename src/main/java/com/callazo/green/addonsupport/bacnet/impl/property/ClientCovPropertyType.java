/*
 * Converts a BACnetClientCov to and from either a null item or a real number. The DEFAULT instance
 * is written as nil, and any other value is written as its real increment. Decoding peeks at the
 * next tag type: 0, matching the nil written for DEFAULT, yields DEFAULT, and 4 yields a
 * real-valued instance.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetClientCov;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class ClientCovPropertyType extends ComplexPropertyType<BACnetClientCov> {

    public static final ClientCovPropertyType instance = new ClientCovPropertyType();

    @Override
    public BACnetClientCov decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // The tag type is read first so the decoder can tell which of the two encodings follows
        // before consuming it.
        final int nextTagType = decoder.getNextTagType();

        //todo: We should pass back more info on this error
        if(nextTagType == 0) {
            return BACnetClientCov.DEFAULT;
        } else if(nextTagType == 4) {
            return new BACnetClientCov(decoder.realAsFloat());
        } else {
            throw new EncodeDecodeException("Unexpected Tag Type of " + nextTagType + " decoding BacnetClientCov");
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetClientCov value) throws CommException, EncodeDecodeException {
        // This is an identity check, so only the DEFAULT object itself is written as nil; every
        // other instance goes out as a real.
        if (BACnetClientCov.DEFAULT == value) {
            encoder.nil();
        } else {
            encoder.realAsFloat(value.getRealIncrement());
        }
    }
}
