/*
 * Wraps a single-precision float, defaulting to 0.0, that is written and read as a BACnet real
 * under the context tag given at construction; it offers no constructor taking an optional flag
 * and writes a value on every encode.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetReal extends AbstractEncodable
{
    private float value;

    public BACnetReal()
    {
        super();
    }

    public BACnetReal(int context, boolean writable)
    {
        super(context, writable);
    }

    public float getValue()
    {
        return value;
    }

    public void setValue(float value)
    {
        this.value = value;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        buf.encodeReal(getContext(),value);
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        this.value = buf.decodeReal(getContext());
    }

    @Override
    public String toString()
    {
        return "REAL:"+String.valueOf(value);
    }
}
