/*
 * Holds one BACnet enumerated value as an int, 0 by default, and encodes and decodes it under its
 * context through ASNBuffer.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetEnum extends AbstractEncodable {
    private int value;

    public BACnetEnum() {
    }

    public BACnetEnum(int context, boolean writable) {
        super(context, writable);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeEnumerated(getContext(), value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Decoding overwrites the value with what the buffer reads for this context.
        value = buf.decodeEnumerated(getContext());
    }

    @Override
    public String toString() {
        return "ENUM:"+value;
    }
}
