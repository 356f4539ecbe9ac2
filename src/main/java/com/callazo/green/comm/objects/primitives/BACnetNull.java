/*
 * Represents the BACnet null value, which carries no data: encoding and decoding only write or
 * consume a null tag under the configured context, and the instance holds no state of its own.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetNull extends AbstractEncodable
{
    public BACnetNull()
    {
        super();
    }

    public BACnetNull(int context, boolean writable)
    {
        super(context, writable);
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        buf.encodeNull(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        buf.decodeNull(getContext());
    }

    @Override
    public String toString()
    {
        return "NULL";
    }
}
