/*
 * Holds a character string, empty by default, encoded and decoded under its context through
 * ASNBuffer.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetCharStr extends AbstractEncodable {
    private String value = "";

    public BACnetCharStr() {
    }

    public BACnetCharStr(int context, boolean writable) {
        super(context, writable);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        // A null value is written as a BACnet null with the same context rather than as a string.
        if (value == null) {
            buf.encodeNull(getContext());
        } else {
            buf.encodeCharacterString(getContext(), value, (byte) 0); // todo: encoding is fixed at 0
        }

    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Decoding overwrites the value with the string the buffer reads.
        value = buf.decodeCharacterString(getContext());
    }

    @Override
    public String toString() {
        return "CHRSTR:"+value;
    }
}
