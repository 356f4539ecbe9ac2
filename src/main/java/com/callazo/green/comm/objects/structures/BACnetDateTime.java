/*
 * Combines a date and a time inside one opening and closing context tag pair, encoding and
 * decoding the date first and the time second. Both parts start as fresh default objects, so
 * decoding fills those same objects, while the byte-array constructor replaces them with objects
 * built from already decoded date and time bytes.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;

public class BACnetDateTime extends AbstractEncodable
{
    BACnetDate date = new BACnetDate();
    BACnetTime time = new BACnetTime();

    public BACnetDateTime()
    {
        super();
    }

    public BACnetDateTime(int context, boolean writable)
    {
        super(context, writable);
    }

    public BACnetDateTime(byte[] asndate, byte[] asntime)
    {
        this.date = new BACnetDate(asndate);
        this.time = new BACnetTime(asntime);
    }

    public BACnetDate getDate()
    {
        return date;
    }

    public BACnetTime getTime()
    {
        return time;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        buf.encodeOpen(getContext());
        date.encodeProperty(buf);
        time.encodeProperty(buf);
        buf.encodeClose(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        buf.decodeOpen(getContext());
        date.decodeProperty(buf);
        time.decodeProperty(buf);
        buf.decodeClose(getContext());
    }
}
