/*
 * Wraps an unsigned integer held in a Java int and encodes or decodes it under its context tag;
 * toString prefixes it with UNS.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetUnsigned extends AbstractEncodable
{
    private int value;

    public BACnetUnsigned()
    {
        super();
    }

    public BACnetUnsigned(int context, boolean writable)
    {
        super(context, writable);
    }

    public BACnetUnsigned(int context, boolean writable, boolean optional)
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
        // For optional fields -1 acts as the absent marker, so no tag is written; a non-optional
        // field holding -1 is passed to the buffer unchanged.
        if(isOptional() && value == -1)
                return;
        buf.encodeUnsigned(getContext(),value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        this.value = buf.decodeUnsigned(getContext());
    }

    @Override
    public String toString()
    {
        return "UNS:"+String.valueOf(value);
    }
}
