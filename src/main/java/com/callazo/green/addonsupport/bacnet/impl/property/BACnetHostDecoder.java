/*
 * A decoding context bound to the given ASN buffer; it adds nothing to DecodingContext.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetHostDecoder extends DecodingContext{
    public BACnetHostDecoder(ASNBuffer buffer) {
        super(buffer);
    }
}
