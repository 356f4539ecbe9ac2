/*
 * Holds one BACnet double, 0.0 by default, and encodes and decodes it under its context through
 * ASNBuffer.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetDouble extends AbstractEncodable {
    private double value;

    public BACnetDouble() {
    }

    public BACnetDouble(int context, boolean writable) {
        super(context, writable);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeDouble(getContext(), value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Decoding overwrites the value with what the buffer reads for this context.
        value = buf.decodeDouble(getContext());
    }

    @Override
    public String toString() {
        return "DOUBLE:"+value;
    }
}
