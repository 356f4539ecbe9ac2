/*
 * An encoding context over an ASN buffer. It passes null as its superclass's first argument and
 * reports string encoding 0.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetHostEncoder extends EncodingContext{
    public BACnetHostEncoder(ASNBuffer buffer) {
        super(null, buffer);
    }

    @Override
    protected byte getStringEncoding() {
        return 0;
    }
}
