/*
 * Wraps a single object identifier held as a packed int and moves it to and from an ASN buffer
 * under its context tag; toString splits the int into type and instance through the BACnet
 * helpers.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;

public class BACnetObjId extends AbstractEncodable
{
    private int value;

    public BACnetObjId()
    {
        super();
    }

    public BACnetObjId(int context, boolean writable)
    {
        super(context, writable);
    }

    public BACnetObjId(int context, boolean writable, boolean optional)
    {
        super(context, writable, optional);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        // When the field is optional, a value of -1 marks it as absent and nothing is written, so
        // the receiver sees no tag at all.
        if(isOptional() && value == -1)
            return;
        buf.encodeObjectId(getContext(),value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        this.value = buf.decodeObjectId(getContext());
    }

    @Override
    public String toString()
    {
        return "OBJID:"+BACnet.getObjidType(value)+":"+BACnet.getObjidInstance(value);
    }
}
