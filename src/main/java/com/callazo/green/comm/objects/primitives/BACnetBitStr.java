/*
 * Holds a bit string as a byte array, one zero byte by default, encoded and decoded under its
 * context.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetBitStr extends AbstractEncodable {
    byte[] value = new byte[1];

    public BACnetBitStr() {
    }

    public BACnetBitStr(int context, boolean writable) {
        super(context, writable);
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        // The bit count is always the full byte length times eight; for example, two bytes give 16
        // bits.
        buf.encodeBitString(getContext(), value, value.length*8);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        value = buf.decodeBitString(getContext());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BITSTR:[");
        for (final byte b : value) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 prints
            // 11111111, not 32 ones. Leading zeros are dropped, so byte 5 prints 101.
            sb.append(Integer.toBinaryString(b&0xFF));
        }
        sb.append("]");
        return sb.toString();
    }

}
