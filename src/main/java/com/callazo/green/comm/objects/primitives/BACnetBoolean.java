/*
 * Holds one BACnet boolean, false until set or decoded, and encodes and decodes it under its
 * context through ASNBuffer.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetBoolean extends AbstractEncodable {
    private boolean value;

    public BACnetBoolean() {
    }

    public BACnetBoolean(int context, boolean writable) {
        super(context, writable);
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeBoolean(getContext(), value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Decoding overwrites the value with what the buffer reads for this context.
        value = buf.decodeBoolean(getContext());
    }

    @Override
    public String toString() {
        return "BOOL:"+value;
    }
}
