/*
 * Wraps a value of any BACnet datatype in a BACnetAnyType and hands it to ASNBuffer's any-type
 * encode and decode under this wrapper's context.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.commbase.api.CommException;

public class BACnetAny extends AbstractEncodable {
    BACnetAnyType value = new BACnetAnyType();

    public BACnetAny() {
    }

    public BACnetAny(int context, boolean writable) {
        super(context, writable);
    }

    public BACnetAnyType getValue() {
        return value;
    }

    public void setValue(BACnetAnyType value) {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeAny(getContext(), value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        // Decoding replaces the held BACnetAnyType with the instance the buffer returns instead of
        // filling the old one.
        value = buf.decodeAny(getContext());
    }

    @Override
    public String toString() {
        // Prints as ANY:datatype:value.
        return "ANY:"+value.getDatatype()+":"+value.getValue();
    }
}
