package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

/**
 * A BACnet bit string of a fixed number of named flags held as booleans, e.g. event-enable,
 * acked-transitions (three transitions) or status-flags (four flags). getValue returns the array
 * itself, so subclasses and callers may set flags in place.
 */
public class BACnetBoolSet extends AbstractEncodable {
    /**
     * The length is set by the constructor. setValue may change it, and size() follows the array.
     */
    boolean[] value;

    /**
     * @param size number of flags, all false
     */
    public BACnetBoolSet(int size) {
        value = new boolean[size];
    }

    /**
     * @param context context tag, -1 for application tagged
     * @param writable whether the property may be written
     * @param size number of flags, all false
     */
    public BACnetBoolSet(int context, boolean writable, int size) {
        super(context, writable);
        value = new boolean[size];
    }

    public boolean[] getValue() {
        return value;
    }

    /**
     * The array is stored as passed, so later changes by the caller show up here.
     */
    public void setValue(boolean[] value) {
        this.value = value;
    }

    public int size() {
        return value.length;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeBitString(getContext(), value);
    }

    /**
     * Reads the bits; flags beyond the ones received are cleared, extra bits are ignored.
     */
    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        boolean[] bits = buf.decodeBitStringAsBoolArray(getContext());
        // For example, with size 4, received bits TF give TFFF, and received bits TFTTT give TFTT.
        for (int i = 0; i < value.length; i++)
            value[i] = i < bits.length && bits[i];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BOOLSET:[");
        for (boolean b : value)
            sb.append(b ? 'T' : 'F');
        return sb.append(']').toString();
    }
}
